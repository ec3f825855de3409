package com.gemius.sdk.adocean.internal.mraid;

import android.webkit.JavascriptInterface;

/**
 * MRAID 1 calls reachable from page JavaScript; every method is annotated so the WebView bridge
 * exposes it.
 */
interface Mraid1 {
    /**
     * Closes the current view. If this view is only a default state (meaning it is
     * not expanded), this will hide the ad.
     */
    @JavascriptInterface
    public void close();

    /**
     * Expands the screen.
     *
     * @param url Web address to display in the expanded view, may be {@code null}.
     */
    @JavascriptInterface
    public void expand(String url);

    /**
     * Opens URL in system web browser. Depending on context may instead show the URL
     * to user for confirmation whether open or not.
     *
     * @param url URL to open.
     */
    @JavascriptInterface
    public void open(String url);

    /**
     * Sets size and behavior of expanded view created upon call to {@link #expand(String)}.
     *
     * @param expandPropertiesJson JSON string representing the expandProperties.
     */
    @JavascriptInterface
    public void setExpandProperties(String expandPropertiesJson);

    /**
     * Returns current ad size and behavior of expanded view.
     *
     * @return JSON string representing the expandProperties.
     */
    @JavascriptInterface
    public String getExpandProperties();

    /**
     * Returns the type of this ad.
     *
     * @return {@code inline} or {@code interstitial}.
     */
    @JavascriptInterface
    public String getPlacementType();

    /**
     * Returns current ad state.
     *
     * @return current ad state: {@code loading | default | expanded | resized | hidden}
     */
    @JavascriptInterface
    public String getState();

    /**
     * Returns current MRAID version.
     *
     * @return current MRAID specification version.
     */
    @JavascriptInterface
    public String getVersion();

    /**
     * Returns if the ad is currently visible or hidden to user. This may be affected
     * by whether the current Activity is in foreground and whether ad itself is on the screen.
     *
     * @return {@code true} if the current ad is visible to a user.
     */
    @JavascriptInterface
    public boolean isViewable();

    /**
     * Specifies whether custom close button provided by ad is present ({@code false})
     * or hidden ({@code true}).
     *
     * @param useCustomClose {@code true} if close button designed by ad should not
     *                       be visible to user.
     */
    @JavascriptInterface
    public void useCustomClose(boolean useCustomClose);
}
