package com.gemius.sdk.internal.utils;

import java.net.URLConnection;

public final class UrlConnectionUtils {

    private UrlConnectionUtils() {
    }

    /**
     * Returns the Content-Length header as a long, or -1 when it is missing or not a number.
     */
    public static long getContentLength(URLConnection urlConnection) {
        // Reading a header makes the connection connect if it has not connected yet.
        return urlConnection.getHeaderFieldLong("Content-Length", -1);
    }
}
