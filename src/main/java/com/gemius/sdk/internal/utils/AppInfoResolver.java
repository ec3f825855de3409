/*
 * Supplies the app info string from Config, reading it fresh on each call.
 */
package com.gemius.sdk.internal.utils;

import com.gemius.sdk.Config;
import com.gemius.sdk.internal.utils.resolver.Resolver;

public class AppInfoResolver implements Resolver<String> {
    @Override
    public void resolve(final Callback<String> callback) {
        // The callback runs at once on the caller's thread.
        callback.onResolved(Config.getAppInfo());
    }

    @Override
    public String get() {
        return Config.getAppInfo();
    }
}
