package com.gemius.sdk.adocean.internal.mraid;

import android.webkit.JavascriptInterface;

/**
 * Full bridge exposed to the page: MRAID 1 and 2 calls plus two loader hooks that mraid.js
 * invokes.
 */
public interface JsMraidController extends Mraid1, Mraid2 {
    /**
     * Custom method for communication with mraid.js loader.
     */
    @JavascriptInterface
    void mraidJsLoaded();

    /**
     * Custom method for communication with mraid.js loader.
     */
    @JavascriptInterface
    void onSizeChangeEventListenerAdded();
}
