package com.gemius.sdk.adocean.internal.renderer;

import android.view.View;

import com.gemius.sdk.adocean.internal.common.AdDescriptor;

/**
 * Contract for one ad rendering implementation; state changes reach the single registered
 * Listener, and getAdView is meant to be read only after load has reported a result.
 */
public interface AdRenderer {

    /**
     * @return ad descriptor
     */
    AdDescriptor getAdDescriptor();

    /**
     * Set listener for state changes.
     */
    void setListener(Listener listener);

    /**
     * Load ad.
     */
    void load();

    /**
     * Obtain ad view after loading.
     */
    View getAdView();

    /**
     * Handle change of visibility of ad.
     */
    void onAdVisibilityChanged(boolean visible);

    /**
     * Called once an ad closes.
     */
    void onAdClosed();

    /**
     * Handle back press.
     */
    boolean onBackPressed();

    /**
     * Indicates whether the ad is currently in "expanded" state.
     */
    boolean isExpanded();

    /**
     * Receives the outcome of load: exactly one of loaded, no ad or error is expected per load
     * attempt.
     */
    interface Listener {
        /**
         * Called when an ad was successfully loaded.
         */
        void onAdLoaded(AdDescriptor adDescriptor);

        /**
         * Called when there was no ad for given request.
         */
        void onNoAd(AdDescriptor adDescriptor, String error);

        /**
         * Called when there was an error while loading an ad.
         */
        void onError(AdDescriptor adDescriptor, String error);
    }
}
