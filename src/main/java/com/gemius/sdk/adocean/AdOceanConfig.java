package com.gemius.sdk.adocean;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.gemius.sdk.internal.utils.UriUtils;

/**
 * Global class containing various configuration settings for AdOcean SDK.
 */
public final class AdOceanConfig {
    private static Uri mBaseUrl;
    private static Uri mEmitterHost;

    private AdOceanConfig() {
    }

    /**
     * Gets base URL.
     *
     * @return base URL
     */
    @Nullable
    public static String getBaseUrl() {
        Uri result = getBaseUrlUri();

        return result == null ? null : result.toString();
    }

    /**
     * Sets base URL.
     *
     * @param url base URL
     * @throws IllegalArgumentException when {@code url} is not an HTTPS URL
     */
    private static void setBaseUrl(Uri url) throws IllegalArgumentException {
        // A null value clears the setting without any scheme check.
        if (url == null) {
            mBaseUrl = null;
            return;
        }
        // Throws IllegalArgumentException for non-HTTPS values, and the previous value is then
        // kept.
        UriUtils.requireHttpsScheme(url);
        mBaseUrl = url;
    }

    /**
     * @see #setBaseUrl(Uri)
     */
    public static void setBaseUrl(String url) throws IllegalArgumentException {
        if (url == null) {
            mBaseUrl = null;
            return;
        }
        // Uri.parse does not validate the string; the HTTPS check in the Uri overload is the only
        // validation.
        setBaseUrl(Uri.parse(url));
    }

    /**
     * Get base URL. Like {@link #getBaseUrl()} but returns Uri object
     *
     * @return base URL
     */
    public static Uri getBaseUrlUri() {
        return mBaseUrl;
    }

    @Nullable
    public static String getEmitterHost() {
        Uri emitterHost = getEmitterHostUri();

        return emitterHost == null ? null : emitterHost.toString();
    }

    public static void setEmitterHost(String host) throws IllegalArgumentException {
        if (host == null) {
            mEmitterHost = null;
            return;
        }

        // Same rules as setBaseUrl: null clears the value, and anything else must use HTTPS.
        setEmitterHost(Uri.parse(host));
    }

    /**
     * @throws IllegalArgumentException when {@code host} is not an HTTPS URL
     */
    private static void setEmitterHost(Uri host) throws IllegalArgumentException {
        if (host == null) {
            mEmitterHost = null;
            return;
        }

        UriUtils.requireHttpsScheme(host);
        mEmitterHost = host;
    }

    public static Uri getEmitterHostUri() {
        return mEmitterHost;
    }
}
