/*
 * Keeps one application Context for the whole process and lazily opens the SDK's private
 * SharedPreferences from it; set must run first, or get and getSdkPreferences return null.
 */
package com.gemius.sdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppContext {
	private static Context applicationContext;
	private static SharedPreferences sdkPreferences;

	public static void set(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static Context get() {
		return applicationContext;
	}

    public synchronized static SharedPreferences getSdkPreferences() {
        if (get() == null) return null;
        // The instance is created on first use and then reused, and synchronized keeps concurrent
        // callers from opening it twice.
        if (sdkPreferences == null)
            sdkPreferences = get().getSharedPreferences(Const.SDK_NAME, Context.MODE_PRIVATE);
        return sdkPreferences;
    }
}
