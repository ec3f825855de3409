package com.gemius.sdk.adocean.internal.mraid;

import android.webkit.JavascriptInterface;

/**
 * MRAID 2 additions; properties cross the bridge as JSON strings rather than objects.
 */
interface Mraid2 extends Mraid1 {
    /**
     * Sets orientation for expanded ad.
     *
     * @param orientationProperties JSON string representing orientation properties.
     */
    @JavascriptInterface
    public void setOrientationProperties(String orientationProperties);

    /**
     * Returns orientation settings for expanded ad.
     *
     * @return JSON string representing orientation properties.
     */
    @JavascriptInterface
    public String getOrientationProperties();

    /**
     * Returns size of current screen.
     *
     * @return JSON string representing current screen size.
     */
    @JavascriptInterface
    public String getScreenSize();

    /**
     * Returns maximum size of resized ad. Usually this is application screen size.
     *
     * @return JSON string representing maximum size of resized ad.
     */
    @JavascriptInterface
    public String getMaxSize();

    /**
     * Sets size and behavior of resized view created upon call to {@link #resize()}.
     *
     * @param resizeProperties JSON string representing the resizeProperties.
     */
    @JavascriptInterface
    public void setResizeProperties(String resizeProperties);

    /**
     * Returns current ad size and behavior of resized view.
     *
     * @return JSON string representing the resizeProperties.
     */
    @JavascriptInterface
    public String getResizeProperties();

    /**
     * Resizes ad based on previously set {@link #setResizeProperties(String)}.
     *
     * @see #setResizeProperties(String)
     */
    @JavascriptInterface
    public void resize();

    /**
     * Returns current position of ad container.
     *
     * @return JSON string representing current position of ad container.
     */
    @JavascriptInterface
    public String getCurrentPosition();

    /**
     * Returns default position of ad container.
     *
     * @return JSON string representing default position of ad container.
     */
    @JavascriptInterface
    public String getDefaultPosition();
}
