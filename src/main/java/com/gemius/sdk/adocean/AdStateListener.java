package com.gemius.sdk.adocean;

/**
 * Callback to be invoked to notify you about loading status of an ad.
 *
 * @see FullScreenAd
 */
public interface AdStateListener {
    /**
     * Called when the ad failed to load.
     *
     * @param th exception that caused the failure
     */
    void onFail(Throwable th);

    /**
     * Called when the ad is loaded and is ready to be shown.
     *
     * @param hasAd true when an ad was received, false when the placement had none
     */
    void onAdReady(boolean hasAd);

    /**
     * Called when content is ready to be shown.
     */
    void onContentReady();

    /**
     * Called when the ad is closed.
     */
    void onAdClosed();
}
