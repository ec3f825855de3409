package com.gemius.sdk.internal.communication;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.Config;
import com.gemius.sdk.internal.communication.cookie.CookieHelper;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.Const;
import com.gemius.sdk.internal.utils.UrlConnectionUtils;
import com.gemius.sdk.internal.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * GET client that follows redirects by hand, sends and saves its own cookies through the cookie
 * helper when tracking is enabled, and decodes gzip and deflate bodies.
 */
public final class HTTPClient {

    private final static String TAG = "HTTP";

    private final static boolean DEBUG_LOGS = false;

    private final CookieHelper cookieHelper;

    public HTTPClient(CookieHelper cookieHelper) {
        this.cookieHelper = cookieHelper;
    }

    /**
     * Returns the parser's result, or null when the parser is null. The connection is always
     * disconnected, even if opening or executing fails.
     */
    @Nullable
    public <T> T get(URL url, Map<String, String> headers, IResponseParser<T> responseParser) throws IOException, RequestException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openGetRequest(url, headers);
            return execute(urlConnection, headers, responseParser);
        } finally {
            Utils.disconnectQuietly(urlConnection);
        }
    }

    /**
     * Perform http request on given {@link HttpURLConnection}
     *
     * @param urlConnection to execute
     * @param headers for redirects
     * @param parser to be used to parse response
     * @return parsed data or throw exception
     * @throws RequestException
     */
    @Nullable
    public <T> T execute(HttpURLConnection urlConnection, Map<String, String> headers, IResponseParser<T> parser) throws RequestException {
        // Taken before any redirect, so the log lines and the failure message always name the
        // first URL, not the one reached after redirects.
        final URL url = urlConnection.getURL();
        SDKLog.v(TAG, "> GET " + url);
        if (DEBUG_LOGS) logRequestHeaders(urlConnection);
        // Cookies for this URL are removed from the process-wide default handler before
        // connecting, so that handler adds no cookies of its own beside the Cookie header set from
        // the helper.
        try {
            removeCookiesFromDefaultCookieHandler(url.toURI());
        } catch (URISyntaxException e) {
            SDKLog.w(TAG, "Error removing cookies from default cookie handler", e);
        }
        try {
            urlConnection.connect();
            // Allows at most 10 responses. A chain that is still redirecting after them ends in
            // "Too many redirections".
            for (int i = 0; i < Config.MAX_REDIRECTS; i++) {
                int responseCode = urlConnection.getResponseCode();
                SDKLog.v(TAG, "< GET " + responseCode + " " + urlConnection.getResponseMessage() + " " + url + " (" + UrlConnectionUtils.getContentLength(urlConnection) + " bytes)");
                if (DEBUG_LOGS) logResponseHeader(urlConnection);
                // Cookies are saved from every response, redirects included, so cookies set on a
                // hop are sent on the next request.
                if (Config.isUserTrackingEnabled()) {
                    // Save cookies from the response headers.
                    cookieHelper.saveCookies(urlConnection);
                }
                // Every code from 300 to 308 counts as a redirect, including 304 and 305. Codes
                // above 308 fall through to the error branch.
                if (responseCode >= 300 && responseCode <= 308) {
                    urlConnection = doRedirect(urlConnection, headers);
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A null parser means the caller wants only the side effects, such as cookies,
                    // and not the body.
                    if (parser == null) {
                        return null;
                    }
                    return parser.parse(getDecodedInputStream(urlConnection));
                } else {
                    throw new RequestException("Server Error. Response code:" + responseCode);
                }
            }
            throw new RequestException("Too many redirections");
        } catch (Exception e) {
            throw new RequestException("Could not complete request " + url, e);
        } finally {
            // Uses the latest connection, because doRedirect replaces the local variable on each
            // hop.
            closeBodyAndDisconnect(urlConnection);
        }
    }

    /**
     * Get decoded input stream so it can be read; any content-encoding is handled
     *
     * @param urlConnection whose content is to be read
     * @return stream to read data from
     * @throws IOException if there is something wrong with /between content streams
     */
    private InputStream getDecodedInputStream(HttpURLConnection urlConnection) throws IOException {
        String contentEncoding = urlConnection.getContentEncoding();
        InputStream inputStream = urlConnection.getInputStream();
        SDKLog.v(TAG, "HTTP response content encoding: " + contentEncoding);
        // Without a Content-Encoding header the raw stream is returned. Unknown encodings are also
        // passed through undecoded.
        if (contentEncoding == null) {
            return inputStream;
        }
        switch (contentEncoding) {
            case "gzip":
                return new GZIPInputStream(inputStream);
            case "deflate":
                return new InflaterInputStream(inputStream);
            default:
                return inputStream;
        }
    }

    @NonNull
    public HttpURLConnection openGetRequest(URL url, Map<String, String> additionalHeaders) throws IOException {
        // The connection is only configured here; execute() calls connect().
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        if (Config.isUserTrackingEnabled()) {
            // Add stored cookies as a Cookie header to HttpURLConnection.
            cookieHelper.addCookieHeaderToURLConnection(urlConnection);
        }
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(Const.READ_TIMEOUT_MILLIS);
        urlConnection.setConnectTimeout(Const.CONNECT_TIMEOUT_MILLIS);
        // Redirects are followed by hand in execute(), so cookies can be saved and sent on each
        // hop.
        urlConnection.setInstanceFollowRedirects(false);

        // additional headers
        for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
            String value = entry.getValue();
            // Null or empty header values are skipped, not sent as empty headers.
            if (!TextUtils.isEmpty(value)) {
                urlConnection.setRequestProperty(entry.getKey(), value);
            }
        }

        // basic auth
        urlConnection.setRequestProperty("Authorization", "Basic <CREDENTIALS_PLACEHOLDER>");
        return urlConnection;
    }

    /**
     * Closes the response input stream and disconnects the connection.
     *
     * @param httpURLConnection connection to close, may be null
     */
    private void closeBodyAndDisconnect(HttpURLConnection httpURLConnection) {
        if (httpURLConnection == null) {
            return;
        }
        // The body stream is opened only so it can be closed. Failing to open it is logged and
        // does not stop the disconnect.
        InputStream inputStream = null;

        try {
            inputStream = httpURLConnection.getInputStream();
        } catch (IOException ex) {
            SDKLog.e("HTTPUtils.closeBody - getInputStream() exception");
        } finally {
            Utils.closeQuietly(inputStream);
        }
        Utils.disconnectQuietly(httpURLConnection);
    }

    /**
     * Resolves Location against the current URL, so relative redirects work. It returns a
     * connection that is already connected, with the same extra headers.
     */
    private HttpURLConnection doRedirect(HttpURLConnection urlConnection, final Map<String, String> headers) throws RequestException, IOException {
        String location = urlConnection.getHeaderField("Location");
        if (location == null) {
            throw new RequestException("Missing Location in redirect response");
        }
        closeBodyAndDisconnect(urlConnection);
        // getURL() still works after the disconnect above, since it only reads the stored URL.
        URL baseUrl = urlConnection.getURL();
        URL nextUrl = new URL(baseUrl, location);
        urlConnection = openGetRequest(nextUrl, headers);
        // As for the first URL, the default handler adds no cookies of its own on this hop.
        try {
            removeCookiesFromDefaultCookieHandler(nextUrl.toURI());
        } catch (URISyntaxException e) {
            SDKLog.w(TAG, "Error removing cookies from default cookie handler", e);
        }
        urlConnection.connect();
        return urlConnection;
    }

    private void logHeaders(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            SDKLog.v(TAG, entry.getKey() + " : " + entry.getValue());
        }
    }

    private void logRequestHeaders(URLConnection urlConnection) {
        SDKLog.v(TAG, "Request Header ------>");
        logHeaders(urlConnection.getRequestProperties());
        SDKLog.v(TAG, "<------ Request Header");
    }

    private void logResponseHeader(URLConnection urlConnection) {
        SDKLog.v(TAG, "Response Header ------>");
        logHeaders(urlConnection.getHeaderFields());
        SDKLog.v(TAG, "<------ Response Header");
    }

    /**
     * Remove cookies for the given URI from the default cookie handler's store, if it is a {@link CookieManager}.
     *
     * @param uri The URI for which cookies are to be removed.
     * @see CookieHandler#getDefault()
     */
    private void removeCookiesFromDefaultCookieHandler(URI uri) {
        // Only a CookieManager exposes a store that can be cleared, so any other default handler,
        // or none, is left alone.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (!(cookieHandler instanceof CookieManager)) {
            return;
        }
        CookieManager cookieManager = (CookieManager) cookieHandler;
        CookieStore cookieStore = cookieManager.getCookieStore();
        if (cookieStore != null) {
            List<HttpCookie> cookies = cookieStore.get(uri);
            for (HttpCookie cookie : cookies) {
                cookieStore.remove(uri, cookie);
            }
        }
    }
}
