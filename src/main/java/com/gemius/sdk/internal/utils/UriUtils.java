/*
 * Static helpers for android.net.Uri. They check or force the https scheme, append a
 * comma-separated list parameter to a builder's query, and strip a URI down to its scheme and
 * authority. Each method works only on its arguments and shares no state.
 */
package com.gemius.sdk.internal.utils;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class UriUtils {
	private UriUtils() {
	}

	public static void requireHttpsScheme(Uri uri) throws IllegalArgumentException {
		if (!"https".equals(uri.getScheme()))
			throw new IllegalArgumentException("Not a HTTPS URI: " + uri);
	}

	public static Uri replaceSchemeWithHttps(Uri uri) {
		Uri.Builder builder = uri.buildUpon().scheme("https");

		if (uri.getAuthority() == null) {
			List<String> pathSegments = uri.getPathSegments();
			builder.authority(pathSegments.get(0));
			builder.path("");
			for (int i = 1; i < pathSegments.size(); i++) {
				builder.appendPath(pathSegments.get(i));
			}
		}

		return builder.build();
	}

	public static void appendListQueryParameter(Uri.Builder builder, String key, Collection<String> parameters) {
		if (parameters.isEmpty()) {
			builder.appendQueryParameter(key, "");
			return;
		}

		Iterator<String> iterator = parameters.iterator();
		// Values are encoded one by one but joined with raw commas, so ["a b", "c"] becomes
		// "key=a%20b,c". The key itself is not encoded on this path.
		StringBuilder queryPartBuilder = new StringBuilder(key);
		queryPartBuilder
				.append('=')
				.append(Uri.encode(iterator.next()));

		while (iterator.hasNext()) {
			queryPartBuilder
					.append(',')
					.append(Uri.encode(iterator.next()));
		}

		String encodedQueryParameter = queryPartBuilder.toString();

		// The existing query is taken still encoded, as it is written back.
		String oldQuery = builder.build().getEncodedQuery();
		if (oldQuery == null || oldQuery.length() == 0) {
			builder.encodedQuery(encodedQueryParameter);
		} else {
			builder.encodedQuery(oldQuery + '&' + encodedQueryParameter);
		}
	}

	@Nullable
	public static Uri extractBaseUri(Uri uri) {
		if (uri == null)
			return null;
		return uri.buildUpon().path("").clearQuery().build();
	}
}
