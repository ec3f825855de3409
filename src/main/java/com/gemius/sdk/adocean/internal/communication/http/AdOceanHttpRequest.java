/*
 * Base for the ad HTTP requests. execute builds the headers, asks the subclass for the URL, runs a
 * GET through the shared HTTP client and hands the body to the subclass's parse. Failures are
 * turned into RequestException, except parse errors, which are logged and become a null result.
 */
package com.gemius.sdk.adocean.internal.communication.http;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.communication.IResponseParser;
import com.gemius.sdk.internal.communication.RequestException;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract AdOcean HTTP request with logic for executing this request.
 *
 * @param <T> type of parsed data from response
 */
public abstract class AdOceanHttpRequest<T> {

	protected final HTTPClient httpClient;
	private final Resolver<String> userAgentResolver;

	public AdOceanHttpRequest(@NonNull HTTPClient httpClient, @NonNull Resolver<String> userAgentResolver) {
		this.httpClient = httpClient;
		this.userAgentResolver = userAgentResolver;
	}

	/**
	 * Executes this HTTP request.
	 *
	 * @param context the context
	 * @throws RequestException if a fatal error occurs during the request.
	 * @return parsed data or <b>null</b> if error occurs during parsing
	 */
	@Nullable
	public T execute(Context context) throws RequestException {
		// The application context is what both getUrl and the network check below receive.
		context = context.getApplicationContext();

		try {
			final Map<String, String> headers = new HashMap<>();

			final String userAgent = userAgentResolver.get();
			// The User-Agent header is sent only when the resolver returns a value from get.
			if (userAgent != null) {
				headers.put("User-Agent" , userAgent);
			}

			headers.put("Accept-Encoding" , "gzip, deflate");

			return httpClient.get(
					getUrl(context),
					headers,
					new IResponseParser<T>() {
						@Nullable
						@Override
						public T parse(final InputStream dataStream) {
							// A RequestException from parse is logged and swallowed here, so
							// execute returns null instead of throwing for bad content.
							try {
								return AdOceanHttpRequest.this.parse(dataStream);
							} catch (RequestException e) {
								SDKLog.w("Error doing HTTP request", e);
							}
							return null;
						}
					}
			);
		} catch (RequestException e) {
			// Rethrown as is, so errors from getUrl or the client are not wrapped a second time by
			// the catch-all below.
			throw e;
		} catch (IOException e) {
			final String msg;
			// The message tells a failed request apart from a device with no network.
			if (Utils.isNetworkAvailable(context)) {
				msg = "Error in HTTP request";
			} else {
				msg = "The Internet connection appears to be offline.";
			}
			SDKLog.w(msg, e);
			throw new RequestException(msg, e);
		} catch (Throwable t) {
			throw new RequestException("Error in HTTP request", t);
		}
	}

	@NonNull
	protected abstract URL getUrl(final Context context) throws MalformedURLException, RequestException;

	protected abstract T parse(final InputStream inputStream) throws RequestException;
}
