/*
 * Cookie manager contract with get and put shaped like java.net.CookieManager, plus removeAll,
 * which ClearAndRestoreCookieHelper calls between reading and rewriting cookies.
 */
package com.gemius.sdk.internal.communication.cookie;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.CookieStore;
import java.net.URI;
import java.util.List;
import java.util.Map;

public interface ClearableCookieManager {

    void put(@NonNull URI uri, @NonNull Map<String, List<String>> responseHeaders) throws IOException;

    @NonNull
    Map<String, List<String>> get(@NonNull URI uri, @NonNull Map<String, List<String>> requestHeaders) throws IOException;

    CookieStore getCookieStore();

    void removeAll();
}
