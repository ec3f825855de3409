package com.gemius.sdk.internal.communication.cookie;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.config.CookieHelperConfig;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.CookieUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for working with {@link HttpCookie}s. Provides functions for retrieving and saving cookies
 * from a cookie manager, a legacy {@link CookieStore} and a hit domain {@link CookieStore}.
 */
public final class CookieHelper {
    private final static String TAG = "CookieHelp";

    /**
     * Constant for hit.gemius.pl host name.
     */
    private static final String HIT_DOMAIN = "hit.gemius.pl";

    /**
     * Constant for wildcard hit.gemius.pl host name.
     */
    private static final String HIT_MATCH_DOMAIN = "." + HIT_DOMAIN;

    /**
     * Constant for hit.gemius.pl host URI (as concrete URI instance).
     */
    private final static URI HIT_GEMIUS_PL_URI = URI.create("http://" + HIT_DOMAIN);

    @NonNull
    private final ClearableCookieManager webViewCookieManager;
    @NonNull
    private final CookieStore legacyCookieStore;
    @NonNull
    private final CookieStore hitDomainCookieStore;

    private final ClearAndRestoreCookieHelper clearAndRestoreCookieHelper;

    /**
     * Importing legacy cookies in the constructor empties the legacy store once it succeeds. An
     * IOException is only logged, and construction still succeeds.
     */
    public CookieHelper(@NonNull ClearableCookieManager webViewCookieManager, @NonNull CookieStore legacyCookieStore, @NonNull CookieStore hitDomainCookieStore) {
        this.webViewCookieManager = webViewCookieManager;
        this.legacyCookieStore = legacyCookieStore;
        this.hitDomainCookieStore = hitDomainCookieStore;
        this.clearAndRestoreCookieHelper = new ClearAndRestoreCookieHelper(webViewCookieManager);
        try {
            importLegacyCookies();
        } catch (IOException e) {
            SDKLog.e(TAG, "Error importing legacy cookies", e);
        }
    }

    public CookieHelper(@NonNull CookieManager webViewCookieManager, @NonNull CookieStore legacyCookieStore, @NonNull CookieStore hitDomainCookieStore) {
        this(new ClearableCookieManagerWrapper(webViewCookieManager), legacyCookieStore, hitDomainCookieStore);
    }

    /**
     * Clear the cookie store of the web view cookie manager.
     */
    public void clear() {
        webViewCookieManager.removeAll();
    }

    /**
     * Failures are logged, not thrown. The store may already be cleared when a restore fails.
     */
    public void clearAndRestoreTrackingCookies() {
        try {
            clearAndRestoreCookieHelper.clearAndRestoreTrackingCookies();
        } catch (IOException e) {
            SDKLog.e(TAG, "Failed to clear all cookies and restore tracking cookies", e);
        }
    }

    /**
     * Save cookies from HTTP response headers.
     *
     * @param urlConnection response to save cookies from.
     * @throws IOException if something goes wrong while creating response headers map
     * @see #put(URI, Map)
     */
    public void saveCookies(@NonNull final URLConnection urlConnection) throws IOException {
        URL url = urlConnection.getURL();
        try {
            // toURI() fails on URLs that are not valid RFC 2396 URIs, such as unescaped spaces.
            // Then nothing is saved and only a log entry is written.
            URI uri = url.toURI();
            Map<String, List<String>> headers = urlConnection.getHeaderFields();
            webViewCookieManager.put(uri, headers);
        } catch (URISyntaxException e) {
            SDKLog.e(TAG, "Could not save cookies for malformed URL: " + url, e);
        }
    }

    /**
     * Add cookie headers to provided {@link URLConnection}.
     *
     * @param urlConnection connection to work with
     * @throws IOException if something goes wrong while creating request headers map
     */
    public void addCookieHeaderToURLConnection(@NonNull final URLConnection urlConnection) throws IOException {
        URL url = urlConnection.getURL();
        try {
            List<String> cookiesForURL = getCookieHeaders(url.toURI(), urlConnection.getRequestProperties());
            if (!cookiesForURL.isEmpty()) {
                // merge cookies to one header
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookiesForURL));
            }
        } catch (URISyntaxException e) {
            SDKLog.e(TAG, "Malformed URL: " + url, e);
        }
    }

    /**
     * Set hit domain, based on configuration
     *
     * @param config configuration
     */
    public void setConfig(@Nullable final CookieHelperConfig config) {
        // A null config, or a config without a hit domain, leaves the cookies unchanged.
        if (config != null) {
            URI hitDomain = config.getHitDomain();
            if (hitDomain != null) {
                setHitDomain(hitDomain, config.isHitDomainIsPrioritized());
            }
        }
    }

    /**
     * Get cookies for the specified URI from the cookie manager.
     *
     * @param uri The URI to get cookies for
     * @return A list of cookies for the URI from cookie storage, list will be empty if no cookies are found
     * @throws IOException if something goes wrong while creating request headers map
     */
    @NonNull
    public List<HttpCookie> get(@NonNull URI uri) throws IOException {
        return getCookiesFromHeader(uri, getCookieHeaders(uri));
    }

    /**
     * Get cookies for the specified URI from the cookie manager, using the provided request headers.
     *
     * @param uri             The URI to get cookies for
     * @param requestHeaders  The request headers map
     * @return The list of cookies, list will be empty if no cookies for the URI are found
     * @throws IOException if something goes wrong while creating request headers map
     */
    @NonNull
    public List<HttpCookie> get(@NonNull URI uri, @NonNull Map<String, List<String>> requestHeaders) throws IOException {
        return getCookiesFromHeader(uri, getCookieHeaders(uri, requestHeaders));
    }
    /**
     * Put cookies for the specified URI save them into appropriate cookie storage.
     *
     * @param uri     The URI for which cookies are to be set
     * @param cookies The cookies to be set
     * @see #put(URI, Map)
     */
    public void put(@NonNull final URI uri, @Nullable final List<HttpCookie> cookies) {
        // Null or empty lists are ignored. Each cookie becomes a Set-Cookie value and is stored
        // through the cookie manager.
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        List<String> headers = new ArrayList<>(cookies.size());
        for (HttpCookie cookie : cookies) {
            headers.add(CookieUtils.toSetCookieHeaderValue(cookie));
        }
        Map<String, List<String>> responseHeaders = Collections.singletonMap("Set-Cookie", headers);
        put(uri, responseHeaders);
    }

    /**
     * Put cookies for the specified URI save them into appropriate cookie storage.
     *
     * @param uri             The URI for which cookies are to be set
     * @param responseHeaders The 'Set-Cookie' attributes of the response
     * @see #put(URI, List)
     */
    public void put(@NonNull final URI uri, @NonNull final Map<String, List<String>> responseHeaders) {
        try {
            webViewCookieManager.put(uri, responseHeaders);
        } catch (IOException e) {
            // Storage failures are logged and not passed on to the caller.
            Log.w(TAG, "Could not save cookies for " + uri, e);
        }
    }

    /**
     * Get cookie headers for provided URI from the cookie manager.
     *
     * @param uri The URI to get cookies for
     * @return list of cookie headers as {@link String}
     * @throws IOException if something goes wrong while creating request headers map
     */
    @NonNull
    private List<String> getCookieHeaders(@NonNull URI uri) throws IOException {
        return getCookieHeaders(uri, Collections.emptyMap());
    }

    /**
     * Get cookie headers for provided URI from the cookie manager.
     *
     * @param uri             The URI to get cookies for
     * @param requestHeaders  The request headers map
     * @return list of cookie headers as {@link String}
     * @throws IOException if something goes wrong while creating request headers map
     */
    @NonNull
    private List<String> getCookieHeaders(@NonNull URI uri, @NonNull Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> requests = webViewCookieManager.get(uri, requestHeaders);
        // A missing Cookie key gives an empty list, so callers never receive null.
        List<String> list = requests.get("Cookie");
        return list != null ? list : Collections.<String>emptyList();
    }

    /**
     * Import hit domain cookies into the hitDomainCookieStore and other cookies into the cookie manager,
     * then clear the legacyCookieStore.
     *
     * @throws IOException if something goes wrong while creating request headers map
     */
    private void importLegacyCookies() throws IOException {
        // Add all hit domain cookies from the cookie manager to the hit domain cookie store
        List<URI> legacyCookieStoreURIs = legacyCookieStore.getURIs();
        // Using a set removes duplicates when the legacy store already holds the hit URI.
        Collection<URI> uris = new HashSet<>(legacyCookieStoreURIs.size() + 1);
        // Returning early also skips removeAll(), which is harmless since the legacy store is
        // empty.
        if (legacyCookieStoreURIs.isEmpty()) {
            Log.i(TAG, "No legacy cookies found, skipping import");
            return;
        }
        uris.addAll(legacyCookieStoreURIs);
        // The hit URI is always added, so the manager's hit cookies are moved even if the legacy
        // store has no entry for it.
        uris.add(HIT_GEMIUS_PL_URI);
        for (URI uri : uris) {
            if (isHitDomainUri(uri)) {
                List<HttpCookie> webViewCookies = getCookiesFromHeader(uri, getCookieHeaders(uri));
                importHitDomainCookies(uri, webViewCookies);
            }
        }

        printHitDomainCookieStoreCookies();

        // store each legacy hit domain cookie in the hit domain cookie store and every other cookie in the cookie manager
        for (URI uri : uris) {
            List<HttpCookie> importedCookiesForUri = legacyCookieStore.get(uri);
            if (isHitDomainUri(uri)) {
                importHitDomainCookies(uri, importedCookiesForUri);
            } else {
                put(uri, importedCookiesForUri);
            }
        }
        SDKLog.v(TAG, "All imported:");
        printHitDomainCookieStoreCookies();
        // Cleared only after every cookie was moved. An exception earlier leaves the legacy store
        // intact, so the import runs again on the next construction.
        legacyCookieStore.removeAll();
    }

    private void printHitDomainCookieStoreCookies() {
        for (URI uri: hitDomainCookieStore.getURIs()) {
            SDKLog.v(TAG, "  " + uri);
            for (HttpCookie httpCookie: hitDomainCookieStore.get(uri)){
                SDKLog.v(TAG, "    "+httpCookie);
            }
        }
    }

    private void importHitDomainCookies(URI uri, List<HttpCookie> webViewCookies) {
        for (HttpCookie httpCookie : webViewCookies) {
            // The URI attributes are set before the cookie is stored, so it matches later lookups
            // for that URI.
            CookieUtils.setUriAttributes(httpCookie, uri);
            SDKLog.v(TAG, "Importing ");
            hitDomainCookieStore.add(uri, httpCookie);
        }
    }

    /**
     * Set preferred hit.gemius.pl domain, aka hit domain. All old hit
     * cookies are invalidated/changed and replaced with new ones.
     *
     * @param hitDomain       hit domain URI
     * @param clearOldCookies if the whole hit domain cookie store should be cleared
     */
    synchronized void setHitDomain(@NonNull final URI hitDomain, boolean clearOldCookies) {
        SDKLog.v(TAG, "Set hit domain: " + hitDomain);
        List<HttpCookie> hitCookies = hitDomainCookieStore.get(hitDomain);
        SDKLog.v(TAG, "Hit domain cookies: "+hitCookies);
        if (hitCookies.isEmpty()) {
            // no need to change anything
            return;
        }

        // Set hit prefixed-domain to all cookies in Storage
        for (HttpCookie cookie : hitCookies) {
            // The cookies are removed before they are changed, because the store matches cookies
            // by domain and path. Changing them first could leave stale copies behind.
            hitDomainCookieStore.remove(hitDomain, cookie);
            cookie.setDomain(HIT_MATCH_DOMAIN);
            cookie.setPath("/");
        }

        if (clearOldCookies) {
            hitDomainCookieStore.removeAll();
        }

        final Set<String> names = new HashSet<>();
        for (HttpCookie cookie : hitCookies) {
            names.add(cookie.getName());
        }

        List<HttpCookie> otherCookies;
        try {
            otherCookies = get(hitDomain);
        } catch (IOException e) {
            otherCookies = Collections.emptyList();
        }

        // Manager cookies with the same names are stored as expired cookies with an empty value,
        // which deletes them before the hit cookies below are stored.
        for (HttpCookie cookie : otherCookies) {
            if (names.contains(cookie.getName())) {
                // replace with expired cookie
                cookie.setMaxAge(0);
                cookie.setDomain(HIT_MATCH_DOMAIN);
                cookie.setPath("/");
                cookie.setValue("");
                cookie.setDiscard(true);
            }
        }
        // The order matters: expired cookies first, then hit cookies. The reverse order would
        // delete the cookies that were just set.
        put(HIT_GEMIUS_PL_URI, otherCookies);
        // set hit cookies
        put(HIT_GEMIUS_PL_URI, hitCookies);
    }

    /**
     * Check if the given URI denotes the hit domain.
     *
     * @param uri An URI with host string to check.
     * @return True if the uri denotes hit domain, false otherwise.
     */
    public static boolean isHitDomainUri(@Nullable final URI uri) {
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        // URIs without a host are treated as hit domain.
        if (TextUtils.isEmpty(host)) {
            return true;
        }
        // the hit domain itself or any of its subdomains
        return host.equals(HIT_DOMAIN) || host.endsWith(HIT_MATCH_DOMAIN);
    }

    @NonNull
    private static List<HttpCookie> getCookiesFromHeader(@NonNull URI uri, @NonNull List<String> header) {
        List<HttpCookie> cookies = new ArrayList<>(header.size());
        for (String cookie : header) {
            try {
                cookies.addAll(CookieUtils.parseCookie(uri, cookie));
            } catch (IllegalArgumentException e) {
                // failed to parse cookie, go on
            }
        }
        return cookies;
    }
}
