/*
 * Holds the ad descriptor and an optional listener for renderers, and gives subclasses notify
 * methods that pass load, no-ad and error outcomes to that listener along with the descriptor.
 */
package com.gemius.sdk.adocean.internal.renderer;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;

public abstract class BaseAdRenderer implements AdRenderer {

    private final AdDescriptor adDescriptor;

    /**
     * Stays null until setListener is called, and any notify call made while it is null is
     * dropped.
     */
    private Listener listener;

    protected BaseAdRenderer(AdDescriptor adDescriptor) {
        this.adDescriptor = adDescriptor;
    }

    @Override
    public AdDescriptor getAdDescriptor() {
        return adDescriptor;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void notifyAdLoaded() {
        if (listener != null) {
            listener.onAdLoaded(adDescriptor);
        }
    }

    protected void notifyNoAd(String error) {
        if (listener != null) {
            listener.onNoAd(adDescriptor, error);
        }
    }

    protected void notifyError(String error) {
        if (listener != null) {
            listener.onError(adDescriptor, error);
        }
    }

}
