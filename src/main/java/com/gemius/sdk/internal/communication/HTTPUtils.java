/*
 * Builds and runs GET requests over HttpURLConnection. makeRequest opens a connection with fixed
 * timeouts, optional headers and, when Config.cookiesEnabled(), a CookieHelper cookie header.
 * doRequest connects it, follows redirects by hand and, on a 200, hands the body to the parser
 * after decoding it from gzip or deflate. Each redirect hop is a fresh connection from
 * makeRequest, so callers pass doRequest the same header values they used to build the first
 * request. The other helpers derive a base URL and log header fields.
 */
package com.gemius.sdk.internal.communication;

import android.text.TextUtils;

import com.gemius.sdk.Config;
import com.gemius.sdk.internal.utils.AppContext;
import com.gemius.sdk.internal.utils.SDKLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * HTTPUtils class.
 */
public class HTTPUtils {

    /**
     * Create {@link HttpURLConnection} with following header
     * User-Agent
     * X-Gemius-Netpanel
     * Accept-Encoding
     * and GET method.
     *
     * @param url           Request url.
     * @param userAgent     User agent.
     * @param xGemiusHeader X-Gemius-Netpanel.
     * @param encoding      Accept-Encoding.
     * @return {@link HttpURLConnection}
     * @throws IOException
     */
    public static HttpURLConnection makeRequest(URL url, String userAgent,
                                                String xGemiusHeader, String encoding) {
        HttpURLConnection httpUrlConnection;
        try {
            // Checked exceptions from opening or configuring the connection are rethrown unchanged
            // through sneakyThrow, so callers can get an IOException this method does not declare.
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            if (Config.cookiesEnabled()) {
                // Request headers can only be set before connecting, so the cookie header is added
                // here.
                CookieHelper.getInstance(AppContext.get()).addCookieHeader2URLConnection(httpUrlConnection);
            }
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestMethod("GET");
            // Read timeout is 4 s and connect timeout is 8 s; when either runs out, the exception
            // is thrown inside doRequest.
            httpUrlConnection.setReadTimeout(4000);
            httpUrlConnection.setConnectTimeout(8000);
            // The connection does not follow redirects itself, so doRequest sees each 3xx
            // response, can parse its cookies and builds the next hop.
            httpUrlConnection.setInstanceFollowRedirects(false);

            if (!TextUtils.isEmpty(userAgent)) {
                httpUrlConnection.setRequestProperty("User-Agent", userAgent);
            }
            if (!TextUtils.isEmpty(xGemiusHeader)) {
                httpUrlConnection.setRequestProperty("X-Gemius-Netpanel", xGemiusHeader);
            }
            if (!TextUtils.isEmpty(encoding)) {
                httpUrlConnection.setRequestProperty("Accept-Encoding", encoding);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return httpUrlConnection;
    }

    /**
     * Execute HTTP request.
     *
     * @param request       {@link HttpURLConnection}.
     * @param userAgent     User agent.
     * @param xGemiusHeader X-Gemius-Netpanel.
     * @param encoding      Accept-Encoding.
     * @param parser        Parser of the final response body, decoded from gzip or deflate; may be null.
     * @return Parsed response or null.
     * @throws RequestException
     * @throws IOException
     */
    public static Object doRequest(HttpURLConnection request,
                                   String userAgent,
                                   String xGemiusHeader,
                                   String encoding,
                                   IResponseParser parser) throws RequestException, IOException {
        CookieManager cookieManager;
        // Removes the cookies that the process-wide default CookieManager holds for the request
        // URI before connecting, so those stored cookies are not attached to the request. The
        // cookie header makeRequest set from CookieHelper stays in place.
        final CookieHandler handler = CookieHandler.getDefault();
        if (handler != null && (handler instanceof CookieManager)
                && ((cookieManager = ((CookieManager) handler)) != null)
                && (cookieManager.getCookieStore() != null)) {
            try {
                // A URL that is not a valid URI is only logged, and the cookie store is left as it
                // is; the request still goes ahead.
                URI reqUrl = request.getURL().toURI();
                for (HttpCookie cookie : cookieManager.getCookieStore().get(reqUrl)) {
                    cookieManager.getCookieStore().remove(reqUrl, cookie);
                }
            } catch (URISyntaxException e) {
                SDKLog.e(e.getMessage());
            }
        }
        // Counts loop passes. The check below fires on the tenth pass, so at most nine responses
        // (the first plus eight redirects) are examined before "Too many redirections".
        int maxRedirects = 0;
        try {
            request.connect();
            while (maxRedirects < 10) //max 10 redirects
            {
                if (++maxRedirects >= 10) {
                    request.disconnect();
                    throw new RequestException("Too many redirections");
                }
                int status = request.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    if (Config.cookiesEnabled()) {
                        CookieHelper.getInstance(AppContext.get()).parse(request);
                    }
                    if (parser != null) {
                        // The parser is handed the body decoded from gzip or deflate (IResponseParser).
                        InputStream body = request.getInputStream();
                        // Content-Encoding is compared exactly, so any other value, or none,
                        // passes the raw stream to the parser.
                        if ("gzip".equals(request.getContentEncoding())) {
                            body = new GZIPInputStream(body);
                        } else if ("deflate".equals(request.getContentEncoding())) {
                            body = new InflaterInputStream(body);
                        }
                        Object result = parser.parse(body);
                        request.disconnect();
                        return result;
                    } else {
                        request.disconnect();
                        return null;
                    }
                } else if (status >= 300 && status <= 308) {
                    if (Config.cookiesEnabled()) {
                        CookieHelper.getInstance(AppContext.get()).parse(request);
                    }
                    String signals = null;
                    if ((signals = request.getHeaderField("Location")) != null) {
                        request.disconnect();
                        HttpURLConnection httpRequest = HttpURLConnection.class.cast(request);
                        URL newUrl = httpRequest.getURL();
                        URL url = new URL(newUrl, signals);
                        // The new connection replaces request, so the next pass and the finally
                        // block operate on it; it carries the same headers.
                        request = HTTPUtils.makeRequest(url, userAgent, xGemiusHeader, encoding);
                        request.connect();
                    } else {
                        throw new RequestException("Missing Location in redirect response");
                    }
                } else {
                    request.disconnect();
                    // Any other status, including other 2xx codes, fails with the code in the
                    // message.
                    throw new RequestException("Server Error. Response code:" + status);
                }
            }
            return null;
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            request.disconnect();
        }
    }

    /**
     * Returns base URL.
     *
     * @param url Full URL.
     * @return String base URL
     * @throws MalformedURLException
     */
    public static String getBaseUrl(String url) throws MalformedURLException {
        URL url2 = new URL(url);
        String path = url2.getPath();
        path = path.substring(0, Math.max(0, path.lastIndexOf("/")));
        return url2.getProtocol() + "://" + url2.getAuthority() + path + "/";
    }

    /**
     * Shows header details in device log.
     *
     * @param urlConnection {@link HttpURLConnection}.
     */
    public static void showRequestHeader(URLConnection urlConnection) {
        SDKLog.v("Request Header ------>");
        // getRequestProperties works only before connecting; URLConnection throws
        // IllegalStateException once connected.
        Map<String, List<String>> header = urlConnection.getRequestProperties();
        for (String key : header.keySet()) {
            if (key != null) {
                List<String> list = header.get(key);
                if (list != null) {
                    for (String l : list) {
                        SDKLog.v(key + ":" + l);
                    }
                }
            }
        }
        SDKLog.v("<------ Request Header");
    }

    /**
     * Shows header details in device log.
     *
     * @param urlConnection {@link HttpURLConnection}.
     */
    public static void showResponseHeader(URLConnection urlConnection) {
        SDKLog.v("Response Header ------>");
        Map<String, List<String>> header = urlConnection.getHeaderFields();
        // HttpURLConnection reports the status line under a null key, which is skipped.
        for (String key : header.keySet()) {
            if (key != null) {
                List<String> list = header.get(key);
                if (list != null) {
                    for (String l : list) {
                        SDKLog.v(key + ":" + l);
                    }
                }
            }
        }
        SDKLog.v("<------ Response Header");
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so no throws clause is demanded,
        // while the erased cast lets the original checked throwable through. The RuntimeException
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
