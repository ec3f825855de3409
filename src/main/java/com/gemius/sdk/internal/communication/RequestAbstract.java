package com.gemius.sdk.internal.communication;

import android.os.Build;

import com.gemius.sdk.adocean.internal.common.AdRequest;
import com.gemius.sdk.internal.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * API request abstract class.
 */
public abstract class RequestAbstract {

    /**
     * Sends a HTTP GET request to the emitter URL of the given {@link AdRequest}.
     *
     * @param request {@link AdRequest}.
     * @return Parsed response.
     * @throws RequestException "Error in HTTP request: Emitter URL null." if the request has no URL.
     *                          "Error in HTTP request" if an unknown Exception occurs.
     *                          "The Internet connection appears to be offline." if there is a problem with Internet connection.
     */
    public Object sendRequest(AdRequest request) throws RequestException {
        String uri = request.getUri();
        if (uri != null) {
            // A null URI is reported as a RequestException instead of failing later inside URL
            // parsing.
            return loadUrl(uri);
        } else {
            throw new RequestException("Error in HTTP request: Emitter URL null.");
        }
    }

    /**
     * Load request and parse received data.
     *
     * @param uri URI.
     * @return Responses.
     */
    public Object loadUrl(String uri) {
        try {
            HttpURLConnection request = null;
            Object response;
            try {
                URL url = new URL(uri);
                String userAgent = UserAgentBuilder.getUserAgent();
                String acceptEncoding;

                //Add gzip support
                if (Build.VERSION.SDK_INT >= 9) {
                    acceptEncoding = "gzip, deflate";
                } else {
                    acceptEncoding = "gzip";
                }
                request = HTTPUtils.makeRequest(url, userAgent, null, acceptEncoding);
                response = HTTPUtils.doRequest(request, userAgent, null, acceptEncoding, new IResponseParser() {

                    @Override
                    public Object parse(InputStream stream) {
                        // The stream comes already decoded from gzip or deflate (IResponseParser).
                        return parseStream(stream);
                    }
                });
                return response;
            } catch (RequestException e) {
                throw e;
            } catch (IOException e) {
                String error = "Error in HTTP request";
                // The message tells an offline device apart from other I/O failures; the original
                // exception is kept as the cause.
                if (!Utils.isNetworkAvailable()) {
                    error = "The Internet connection appears to be offline.";
                }
                e.printStackTrace();
                throw new RequestException(error, e);
            } catch (Throwable e) {
                // Any other failure, including RuntimeException, is wrapped as RequestException.
                throw new RequestException("Error in HTTP request", e);
            } finally {
                if (request != null) {
                    request.disconnect();
                }
            }
        } catch (Throwable e) {
            // The outer catch lets RequestException escape without a throws clause on loadUrl.
            throw sneakyThrow(e);
        }
    }

    /**
     * Parse response stream.
     *
     * @param stream Response stream.
     */
    protected abstract Object parseStream(final InputStream stream);

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
