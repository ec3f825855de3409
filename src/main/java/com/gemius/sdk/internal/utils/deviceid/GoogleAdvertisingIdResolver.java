/*
 * Looks up the Google Advertising ID through Play Services, either directly with get on a worker
 * thread or through resolve, which runs get on the given executor and hands its result to the
 * callback. A result is cached only after a definite outcome: a successful read, even a null id,
 * or a not-available exception. A failed availability check, a repairable error or an IOException
 * leaves the cache unset, so the next call tries again.
 */
package com.gemius.sdk.internal.utils.deviceid;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.resolver.Resolver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Reads and caches Google Advertising ID.
 */
public final class GoogleAdvertisingIdResolver implements Resolver<String> {
    private static final String TAG = "GoogleAdvertisingId";
    private final Context context;
    private final Executor executor;

    /**
     * Both fields are volatile and written id first, flag second, so a thread that sees the flag
     * set also sees the matching id.
     */
    private volatile boolean advertisingIdChecked = false;
    private volatile String cachedId = null;

    public GoogleAdvertisingIdResolver(Context context, Executor executor) {
        // Keeps the application context rather than the one passed in, so this long-lived object
        // holds no shorter-lived context.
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
     * Obtains cached AdvertisingID. If it hasn't been cached yet, will attempt to retrieve one.
     * This method must be invoked on non-UI thread. We recommend to use {@link #resolve(Resolver.Callback)} method instead.
     *
     * @return String with AdvertisingID, or null (if resolving failed).
     */
    @Override
    @WorkerThread
    public String get() {
        // Two threads calling before the cache is set may both perform the lookup; the later write
        // simply overwrites the earlier one.
        if (advertisingIdChecked) {
            return cachedId;
        } else {
            return readAdvertisingIdSafe();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private String readAdvertisingIdSafe() {
        String commonErrorMessage = "GemiusSDK needs Google Play Services library for acquiring Advertising ID";

        try {
            // This early return is not cached, so the availability check is repeated on each later
            // call.
            if (!isGooglePlayServicesAvailable()) {
                UserLog.w("Google Play Services not available on device");
                return null;
            }

            String advertisingId = readAdvertisingId();
            setCachedAdvertisingId(advertisingId);
            return advertisingId;
        } catch (GooglePlayServicesNotAvailableException e) {
            UserLog.e("Google Play Services not available. " + commonErrorMessage, e);
            // Caches a null id here, so later calls return null at once instead of retrying.
            setCachedAdvertisingId(null);
            return null;
        } catch (GooglePlayServicesRepairableException e) {
            // Not cached, because the condition may be fixed later and a later call can then
            // succeed.
            UserLog.e("Google Play Services not available now. " + commonErrorMessage, e);
            return null;
        } catch (IOException e) {
            UserLog.e(commonErrorMessage, e);
            return null;
        }
    }

    private void setCachedAdvertisingId(String advertisingId) {
        cachedId = advertisingId;
        advertisingIdChecked = true;
    }

    private boolean isGooglePlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    @SuppressWarnings("ConstantConditions")
    @WorkerThread
    @Nullable
    private String readAdvertisingId()
            throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException {
        // This call blocks while it talks to Play Services, which is why the caller must be a
        // worker thread.
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        if (adInfo == null) {
            SDKLog.d(TAG, "Null advertising info");
            return null;
        } else {
            return adInfo.getId();
        }
    }
}
