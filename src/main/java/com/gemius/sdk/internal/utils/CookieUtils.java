package com.gemius.sdk.internal.utils;

import androidx.annotation.NonNull;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between {@link HttpCookie}s and the Cookie / Set-Cookie header values.
 */
public final class CookieUtils {

    private CookieUtils() {
    }

    /**
     * Parses a Cookie request header value, such as {@code a=1; b="2";$Path="/"}, into cookies. A
     * {@code $Path} or {@code $Domain} attribute applies to the cookie before it; other {@code $}
     * attributes are skipped. Missing domain and path are filled from the URI.
     *
     * @throws IllegalArgumentException when a cookie name is not valid
     */
    @NonNull
    public static List<HttpCookie> parseCookie(@NonNull URI uri, @NonNull String header) {
        List<HttpCookie> cookies = new ArrayList<>();
        HttpCookie last = null;
        for (String part : header.split(";")) {
            part = part.trim();
            int eq = part.indexOf('=');
            // Skips empty segments, such as the one after a trailing ';', and segments with no
            // name, such as '=x'.
            if (part.isEmpty() || eq == 0) {
                continue;
            }
            // A segment without '=' becomes a cookie with an empty value.
            String name = eq < 0 ? part : part.substring(0, eq).trim();
            // Only a value wrapped in a pair of double quotes is unquoted: "2" gives 2, while a
            // lone " stays as it is.
            String value = eq < 0 ? "" : unquote(part.substring(eq + 1).trim());
            if (name.startsWith("$")) {
                // An attribute that comes before any cookie has nothing to attach to and is
                // dropped.
                if (last != null && name.equalsIgnoreCase("$Path")) {
                    last.setPath(value);
                } else if (last != null && name.equalsIgnoreCase("$Domain")) {
                    last.setDomain(value);
                }
                continue;
            }
            // The HttpCookie constructor throws for a name it rejects, which ends the whole parse.
            last = new HttpCookie(name, value);
            cookies.add(last);
        }
        // URI defaults go in only after parsing, so an explicit $Path or $Domain is never
        // overwritten.
        for (HttpCookie cookie : cookies) {
            setUriAttributes(cookie, uri);
        }
        return cookies;
    }

    /**
     * Sets the domain to the URI's host and the path to the URI's directory (or "/"), each only
     * when the cookie has none.
     */
    public static void setUriAttributes(@NonNull HttpCookie cookie, @NonNull URI uri) {
        if (cookie.getDomain() == null) {
            // getHost() is null for a URI without a host, which leaves the domain unset.
            cookie.setDomain(uri.getHost());
        }
        if (cookie.getPath() == null) {
            String path = uri.getPath();
            // For example, /a/b/c gives /a/b and /a/ gives /a. Both /a and a missing or empty path
            // give /.
            int slash = path == null ? -1 : path.lastIndexOf('/');
            cookie.setPath(slash > 0 ? path.substring(0, slash) : "/");
        }
    }

    /**
     * Writes the cookie as a Set-Cookie response header value. Max-Age is written only when the
     * cookie has one (0 expires it); a session cookie (-1) gets none.
     */
    @NonNull
    public static String toSetCookieHeaderValue(@NonNull HttpCookie cookie) {
        StringBuilder sb = new StringBuilder();
        // A null value is written as an empty one, as in "name=".
        sb.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
        if (cookie.getDomain() != null) {
            sb.append("; Domain=").append(cookie.getDomain());
        }
        if (cookie.getPath() != null) {
            sb.append("; Path=").append(cookie.getPath());
        }
        // Any negative max age writes no Max-Age, not only -1.
        if (cookie.getMaxAge() >= 0) {
            sb.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            sb.append("; Secure");
        }
        if (cookie.isHttpOnly()) {
            sb.append("; HttpOnly");
        }
        return sb.toString();
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
