/*
 * Reads the Huawei Advertising ID through the HMS identifier client on every call, with no
 * caching; resolve runs get on the given executor and hands the result, possibly null, to the
 * callback. A null info object and an IOException both give null, so callers see a missing id
 * rather than a failure.
 */
package com.gemius.sdk.internal.utils.deviceid;

import android.content.Context;

import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.resolver.Resolver;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.concurrent.Executor;

public class HuaweiAdvertisingIdResolver implements Resolver<String> {
    private static final String TAG = "HuaweiAdvertisingId";
    private final Context context;
    private final Executor executor;

    public HuaweiAdvertisingIdResolver(Context context, Executor executor) {
        this.context = context.getApplicationContext();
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

    /**
     * @return String with AdvertisingID, or null (if resolving failed).
     */
    @Override
    public String get() {

        // Only IOException is caught here; any other exception from the client reaches the caller
        // of get.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo == null) {
                SDKLog.w(TAG, "Huawei advertising info is null");
                return null;
            }
            return adInfo.getId();
        } catch (IOException e) {
            SDKLog.e(TAG, "Failed to get Huawei advertising info", e);
            return null;
        }
    }
}
