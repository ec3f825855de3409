package com.gemius.sdk.internal.communication;

import android.os.Build;

import com.gemius.sdk.adocean.internal.common.AdRequest;
import com.gemius.sdk.internal.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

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
                    public Object parse(HttpURLConnection request) {
                        InputStream stream = null;

                        try {
                            stream = request.getInputStream();
                            String encoding = request.getContentEncoding();

                            //Add gzip support
                            if ("gzip".equals(encoding)) {
                                GZIPInputStream gzipstream = new GZIPInputStream(stream);

                                ByteArrayOutputStream zout = new ByteArrayOutputStream();
                                byte[] buf = new byte[1024];
                                int len;

                                // read returning 0 also ends the loop; with a non-empty buffer,
                                // GZIPInputStream returns 0 only at end of stream, as -1.
                                while ((len = gzipstream.read(buf)) > 0) {
                                    zout.write(buf, 0, len);
                                }
                                gzipstream.close();
                                stream = new ByteArrayInputStream(zout.toByteArray());
                                zout.close();
                            } else if ("deflate".equals(encoding) && Build.VERSION.SDK_INT >= 9) {
                                InflaterInputStream deflateStream = new InflaterInputStream(stream);

                                ByteArrayOutputStream zout = new ByteArrayOutputStream();
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = deflateStream.read(buf)) > 0) {
                                    zout.write(buf, 0, len);
                                }
                                deflateStream.close();
                                stream = new ByteArrayInputStream(zout.toByteArray());
                                zout.close();
                            }
                            return parseStream(stream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (RequestException e) {
                            e.printStackTrace();
                        }
                        // Decode or parse failures are logged and turned into a null result, not a
                        // thrown error.
                        return null;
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
