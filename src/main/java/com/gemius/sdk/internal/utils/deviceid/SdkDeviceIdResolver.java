/*
 * Picks one device identifier by trying three resolvers in a fixed order, Google Advertising ID,
 * then Huawei Advertising ID, then Android ID, and stops at the first non-empty result. Nothing is
 * looked up while user tracking is disabled in Config. resolve runs the same chain on the given
 * executor and passes the result to the callback, keeping the blocking lookups off the caller's
 * thread.
 */
package com.gemius.sdk.internal.utils.deviceid;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.gemius.sdk.Config;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.util.concurrent.Executor;

/**
 * This aggregates different ways of finding out a device ID:
 * <ul>
 * <li>Google Advertising ID</li>
 * <li>Huawei Advertising ID</li>
 * <li>Android ID.</li>
 * </ul>
 */
public class SdkDeviceIdResolver implements Resolver<String> {
    private static final String TAG = "DeviceID";

    private final Executor executor;

    private final Resolver<String> googleAdvertisingIdResolver;

    private final Resolver<String> huaweiAdvertisingIdResolver;

    private final Resolver<String> androidIdResolver;

    public SdkDeviceIdResolver(Executor executor,
                               Resolver<String> googleAdvertisingIdResolver,
                               Resolver<String> huaweiAdvertisingIdResolver,
                               Resolver<String> androidIdResolver) {
        this.executor = executor;
        this.googleAdvertisingIdResolver = googleAdvertisingIdResolver;
        this.huaweiAdvertisingIdResolver = huaweiAdvertisingIdResolver;
        this.androidIdResolver = androidIdResolver;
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

    @Nullable
    @Override
    public String get() {
        // Checked on every call, so a change to the tracking setting applies from the next lookup,
        // and no resolver is even asked while it is off.
        if (!Config.isUserTrackingEnabled()) {
            SDKLog.d(TAG, "User tracking disabled, not using Device ID");
            return null;
        }
        String id;

        id = googleAdvertisingIdResolver.get();
        // TextUtils.isEmpty treats null and "" alike, so for example a Google result of "" falls
        // through to the Huawei lookup just as null would.
        if (!TextUtils.isEmpty(id)) {
            SDKLog.d(TAG, "Google Advertising ID: " + id);
        } else {
            SDKLog.v(TAG, "Google Advertising ID not available, " + "trying to get Huawei Advertising ID...");

            id = huaweiAdvertisingIdResolver.get();
            if (!TextUtils.isEmpty(id)) {
                SDKLog.d(TAG, "Huawei Advertising ID: " + id);
            } else {
                SDKLog.v(TAG, "Huawei Advertising ID not available, " + "trying to get Android ID...");

                // Last resort: its value is returned as is, even if null or empty; for example,
                // Google returning "" and Huawei returning null yields the Android ID.
                id = androidIdResolver.get();
                SDKLog.d(TAG, "Android ID: " + id);
            }
        }
        return id;
    }
}
