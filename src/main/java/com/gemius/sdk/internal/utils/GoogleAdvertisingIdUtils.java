/*
 * Gets the Google advertising ID and keeps it in a static field, so only the first successful call
 * asks Play Services. Each fetched value is also written to the SDK's shared preferences, where
 * getAdvertisingIdFromSharedPref can read it later.
 */
package com.gemius.sdk.internal.utils;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.gemius.sdk.internal.Dependencies;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class GoogleAdvertisingIdUtils {
    private static final String PREF_ADVERTISING_ID = "pref_advertising_id";
    /**
     * Cached result, shared by all callers. When it is null, the next call fetches the ID again.
     */
    private static String mAdId;

    private GoogleAdvertisingIdUtils() {
    }

    public static String getAdvId(Context context) {
        synchronized (GoogleAdvertisingIdUtils.class) {
            // Only this read of the cache is done under the class lock.
            if (mAdId != null) {
                return mAdId;
            }
        }
        // The application context is used so that no Activity is held.
        context = context.getApplicationContext();
        try {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (status != ConnectionResult.SUCCESS) {
                // When Play Services is unavailable, the method returns "" and neither caches nor
                // saves it, so a later call checks again.
                return "";
            }
            mAdId = null;
        } catch (NoClassDefFoundError | IllegalStateException e) {
            // Missing Play Services classes end the whole app process after this log line.
            Log.e(Const.SDK_NAME, "Google Play Services is REQUIRED for GemiusAudience and GemiusStream. Please add it to your project");
            Process.killProcess(Process.myPid());
        }
        String adId = getPlayServicesAdvertisingId(context);
        saveAdvertisingId(context, adId);
        // A failed lookup caches "" as well. Because "" is not null, later calls return it without
        // asking Play Services again.
        mAdId = adId;
        return mAdId;
    }

    public static String getAdvertisingIdFromSharedPref(final Context context) {
        // Returns "" when no ID has been saved yet.
        return Dependencies.init(context).getGemiusSharedPreferences().getString(PREF_ADVERTISING_ID, "");
    }

    private static String getPlayServicesAdvertisingId(Context context) {
        String fallbackValue = "";
        String messageErr = "GemiusSDK needs GooglePlayServices for get AdvertisingId. Without this lib, events will still be sent, using AndroidID as DeviceId";
        try {
            // AdvertisingIdClient blocks and throws IllegalStateException on the main thread. That
            // case is caught below and yields the "" fallback.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo == null) {
                return fallbackValue;
            }
            return adInfo.getId();
        } catch (IOException e) {
            Log.e(Const.SDK_NAME, messageErr, e);
            return fallbackValue;
        } catch (IllegalStateException e) {
            Log.e(Const.SDK_NAME, messageErr, e);
            return fallbackValue;
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(Const.SDK_NAME, messageErr, e);
            return fallbackValue;
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(Const.SDK_NAME, "GooglePlayServices not available now. " + messageErr, e);
            return fallbackValue;
        }
    }

    private static void saveAdvertisingId(final Context context, final String id) {
        Dependencies.init(context).getGemiusSharedPreferences().edit().putString(PREF_ADVERTISING_ID, id).apply();
    }
}
