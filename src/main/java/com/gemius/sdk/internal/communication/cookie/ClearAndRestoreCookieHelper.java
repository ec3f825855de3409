/*
 * Empties a cookie manager while keeping the cookies it holds for one fixed domain.
 * clearAndRestoreTrackingCookies reads those cookies as name=value pairs from the manager's Cookie
 * request headers, removes every cookie from the store, then writes the saved pairs back as
 * Set-Cookie values with fixed Domain, Path, SameSite and Secure attributes and a Max-Age chosen
 * by cookie name. The read must come before removeAll, because after it the saved list is the only
 * copy.
 */
package com.gemius.sdk.internal.communication.cookie;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.gemius.sdk.internal.log.SDKLog;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ClearAndRestoreCookieHelper {

    private static final String TAG = "ClearAndRestoreCookieHelper";

    private static final String GEMIUS_COOKIES_DOMAIN = "hit.gemius.pl";
    /**
     * Both the read and the write-back use this https URI, which fits the Secure attribute that
     * every restored cookie carries.
     */
    private static final URI GEMIUS_COOKIES_SECURE_DOMAIN_URI = URI.create("https://" + GEMIUS_COOKIES_DOMAIN);

    /**
     * 7 × 86,400 = 604,800 seconds.
     */
    private static final long SEVEN_DAYS_IN_SECONDS = TimeUnit.DAYS.toSeconds(7);
    private static final long THIRTEEN_MONTHS_IN_SECONDS = getThirteenMonthsInSeconds();
    private static final long FIVE_YEARS_IN_SECONDS = getFiveYearsInSeconds();

    private static final String COOKIE = "Cookie";
    private static final String SET_COOKIE = "Set-Cookie";

    private final ClearableCookieManager cookieManager;

    public ClearAndRestoreCookieHelper(ClearableCookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * An IOException from the read leaves the store untouched. Only names and values survive, so
     * each restored cookie gets a fresh Max-Age instead of its old expiry.
     */
    public void clearAndRestoreTrackingCookies() throws IOException {
        List<Cookie> cookies = getCookiesFromCookieManager(GEMIUS_COOKIES_SECURE_DOMAIN_URI);
        cookieManager.removeAll();
        putCookiesIntoCookieManager(GEMIUS_COOKIES_SECURE_DOMAIN_URI, cookies);
    }

    private List<Cookie> getCookiesFromCookieManager(URI domainUri) throws IOException {
        List<Cookie> resultCookies = new ArrayList<>();
        Map<String, List<String>> cookieHeaders = cookieManager.get(domainUri, Collections.emptyMap());

        List<String> cookieStringList = cookieHeaders.get(COOKIE);
        if (cookieStringList == null || cookieStringList.isEmpty()) {
            return resultCookies;
        }
        for (String cookiesString : cookieStringList) {
            // One header value may hold several cookies, e.g. "a=1; b=2" splits into "a=1" and "
            // b=2", and the leading space is trimmed in parseCookies.
            String[] cookies = cookiesString.split(";");
            // A value made only of ';' characters splits into zero parts and adds nothing.
            if (cookies == null || cookies.length == 0) {
                continue;
            }
            resultCookies.addAll(parseCookies(cookies));
        }
        return resultCookies;
    }

    private List<Cookie> parseCookies(@NonNull String[] cookies) {
        List<Cookie> resultCookies = new ArrayList<>();
        for (String cookie : cookies) {
            // Splitting at the first '=' only keeps a value that itself holds '=' ("a=b=c" is
            // restored as "a" with "b=c") and an empty value ("a=").
            String[] cookieParts = cookie.trim().split("=", 2);
            // Parts without '=' are skipped. For example, "a=1; " splits into "a=1" and " ", and
            // the blank part trims to "", which splits into one element and is logged.
            if (cookieParts.length < 2) {
                // unlikely to happen
                SDKLog.e(TAG, "Unexpected cookie format: " + cookie);
                continue;
            }
            final String cookieName = cookieParts[0];
            final String cookieValue = cookieParts[1];
            resultCookies.add(new Cookie(cookieName, cookieValue));
        }
        return resultCookies;
    }

    private void putCookiesIntoCookieManager(URI domainUri, List<Cookie> cookies) throws IOException {
        List<String> cookieHeaderValues = getCookieHeaderValuesToBeRestored(cookies);
        // With nothing to restore, the manager stays empty after removeAll and no put call is
        // made.
        if (cookieHeaderValues.isEmpty()) {
            return;
        }
        Map<String, List<String>> httpHeaders = new HashMap<>();
        // All cookies travel as values of one Set-Cookie key, and each value becomes its own
        // cookie for domainUri.
        httpHeaders.put(SET_COOKIE, cookieHeaderValues);
        cookieManager.put(domainUri, httpHeaders);
    }

    @NonNull
    private List<String> getCookieHeaderValuesToBeRestored(List<Cookie> cookies) {
        List<String> cookieHeaderValues = new ArrayList<>();
        for (Cookie cookie : cookies) {
            long maxAge = getMaxAgeForRestoredCookie(cookie.getName());
            String headerValue = buildCookieHeaderValue(cookie.getName(), cookie.getValue(), maxAge);
            cookieHeaderValues.add(headerValue);
        }
        return cookieHeaderValues;
    }

    @VisibleForTesting
    long getMaxAgeForRestoredCookie(String cookieName) {
        switch (cookieName) {
            case "Gtest":
                return SEVEN_DAYS_IN_SECONDS;
            case "OPTOUT":
            case "GDPRFORGETTS":
                return FIVE_YEARS_IN_SECONDS;
            default:
                return THIRTEEN_MONTHS_IN_SECONDS;
        }
    }

    @VisibleForTesting
    @NonNull
    String buildCookieHeaderValue(String cookieName, String cookieValue, long maxAgeInSeconds) {
        return cookieName + "=" + cookieValue
                + "; Domain=" + GEMIUS_COOKIES_DOMAIN
                + "; Path=/; SameSite=None; Secure; Max-Age=" + maxAgeInSeconds;
    }

    private static long getThirteenMonthsInSeconds() {
        // Months count as a flat 30 days, so 13 months is 390 days, with no calendar or leap
        // adjustment.
        int daysInOneMonth = 30;
        return TimeUnit.DAYS.toSeconds(13 * daysInOneMonth);
    }

    private static long getFiveYearsInSeconds() {
        int daysInOneYear = 365;
        return TimeUnit.DAYS.toSeconds(5 * daysInOneYear);
    }

    /**
     * Holds only the name and value parsed from a Cookie header, since that header carries no
     * other attributes.
     */
    private static class Cookie {

        private final String name;
        private final String value;

        private Cookie(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Cookie{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
