package com.gemius.sdk.adocean.internal.common;

/**
 * Interface which is responsible for notifying about ad being loaded into a view.
 */
public interface OnAdLoadedListener {
    /**
     * Called when an ad was loaded.
     *
     * @param adDescriptor describes the loaded ad.
     */
    void onAdLoaded(AdDescriptor adDescriptor);
}
