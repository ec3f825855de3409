/*
 * Reads the ANDROID_ID secure setting, either blocking through get() or through resolve().
 * resolve() runs the same lookup on the supplied executor and calls the callback on that
 * executor's thread.
 */
package com.gemius.sdk.internal.utils.androidid;

import android.content.Context;
import android.provider.Settings;

import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.util.concurrent.Executor;

public class AndroidIdResolver implements Resolver<String> {
	private final Context context;
	private final Executor executor;

	public AndroidIdResolver(Context context, Executor executor) {
		this.context = context;
		this.executor = executor;
	}

	@Override
	public void resolve(final Callback<String> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				callback.onResolved(get());
			}
		});
	}

	@Override
	public String get() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
