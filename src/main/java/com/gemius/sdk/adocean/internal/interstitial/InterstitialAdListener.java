package com.gemius.sdk.adocean.internal.interstitial;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;

/**
 * Callback for the moment an interstitial stops being shown.
 */
public interface InterstitialAdListener {

    /**
     * Called when ad disappears from the screen.
     *
     * @param adDescriptor Ad Descriptor of ad that has been closed
     */
    void onAdClosed(AdDescriptor adDescriptor);
}
