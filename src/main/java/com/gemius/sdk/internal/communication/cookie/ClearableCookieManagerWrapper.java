/*
 * Adapts a java.net.CookieManager to ClearableCookieManager by passing put, get and getCookieStore
 * straight through to it. getCookieManager returns the wrapped instance, and removeAll is the one
 * method that works through the manager's store.
 */
package com.gemius.sdk.internal.communication.cookie;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URI;
import java.util.List;
import java.util.Map;

public class ClearableCookieManagerWrapper implements ClearableCookieManager {

    @NonNull
    private final CookieManager cookieManager;

    public ClearableCookieManagerWrapper(@NonNull CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    @NonNull
    public CookieManager getCookieManager() {
        return cookieManager;
    }

    @Override
    public void put(@NonNull URI uri, @NonNull Map<String, List<String>> responseHeaders) throws IOException {
        cookieManager.put(uri, responseHeaders);
    }

    @Override
    @NonNull
    public Map<String, List<String>> get(@NonNull URI uri, @NonNull Map<String, List<String>> requestHeaders) throws IOException {
        return cookieManager.get(uri, requestHeaders);
    }

    @Override
    public CookieStore getCookieStore() {
        return cookieManager.getCookieStore();
    }

    @Override
    public void removeAll() {
        // Clears every cookie for every URI in the backing store, so a caller that needs some of
        // them kept must read them beforehand.
        cookieManager.getCookieStore().removeAll();
    }
}
