/*
 * Wraps another String resolver for the App Set ID. It returns null without consulting that
 * resolver whenever Config reports user tracking disabled, and it logs each ID it passes through.
 */
package com.gemius.sdk.internal.utils.appsetid;

import com.gemius.sdk.Config;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.resolver.Resolver;

public class SdkAppSetIdResolver implements Resolver<String> {
	private static final String TAG = "AppSetID";
	private final Resolver<String> appSetIdResolver;

	public SdkAppSetIdResolver(Resolver<String> appSetIdResolver) {
		this.appSetIdResolver = appSetIdResolver;
	}

	@Override
	public void resolve(final Callback<String> callback) {
		// The tracking flag is read on every call, so changing the setting affects later lookups
		// without rebuilding the resolver.
		if (!Config.isUserTrackingEnabled()) {
			SDKLog.d(TAG, "User tracking disabled, not using App Set ID");
			if (callback != null)
				callback.onResolved(null);
			return;
		}

		appSetIdResolver.resolve(new Callback<String>() {
			@Override
			public void onResolved(String appSetId) {
				SDKLog.d(TAG, "App Set ID: " + appSetId);

				// The delegate's value, including null, is forwarded unchanged.
				if (callback != null)
					callback.onResolved(appSetId);
			}
		});
	}

	@Override
	public String get() {
		if (!Config.isUserTrackingEnabled()) {
			SDKLog.d(TAG, "User tracking disabled, not using App Set ID");
			return null;
		}

		String appSetId = appSetIdResolver.get();
		SDKLog.d(TAG, "App Set ID: " + appSetId);

		return appSetId;
	}
}
