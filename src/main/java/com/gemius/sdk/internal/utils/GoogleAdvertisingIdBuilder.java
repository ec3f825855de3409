/*
 * Gets the Google advertising ID and caches it in a static field. getAdvId first checks Play
 * Services. If they are absent it caches an empty string. Otherwise it posts an AsyncTask to the
 * main looper: the background step queries AdvertisingIdClient, and onPostExecute stores the
 * result in the SDK preferences and then in the cache. Meanwhile the calling thread polls the
 * cache, so getAdvId must run off the main thread and after AppContext.set.
 */
package com.gemius.sdk.internal.utils;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

public class GoogleAdvertisingIdBuilder {
    static String advertisingIdPrefKey = "pref_advertising_id";
    /**
     * volatile makes the main thread's write visible to the polling caller thread.
     */
    static volatile String cachedAdvId = null;

    public static String getAdvId() {
        // An empty string is non-null too, so an absent or failed lookup is cached and never
        // retried.
        if (cachedAdvId != null) return cachedAdvId;
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContext.get()) != 0 /** ConnectionResult.SUCCESS */)
            {
                // NIE MA GPlay
                // An empty string marks "no Play Services" and stops later calls from retrying.
                cachedAdvId = "";
                return cachedAdvId;
            }
            else
            {
                // GPlay jest: the field stays null, so the wait loop below runs
            }
        } catch (NoClassDefFoundError | IllegalStateException ignored) {
            Log.e(Const.LOG_TAG, "Google Play Services is REQUIRED for GemiusAudience and GemiusStream. Please add it to your project");
            // If the Play Services library itself is missing, the process is terminated rather
            // than continuing.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // The AsyncTask is started from the main thread; the calling thread waits for its result
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, String>() {
                    private String fetchAdvertisingId() {
                        // Stays empty when info is null or any caught exception occurs, so the
                        // wait loop still ends.
                        String advertisingId = "";
                        final String errMsg = "GemiusSDK needs GooglePlayServices for get AdvertisingId. Without this lib, events will still be sent, using AndroidID as DeviceId";
                        try {
                            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.get());
                            if (info != null)
                                advertisingId = info.getId();
                        } catch (GooglePlayServicesRepairableException ignored) {
                            Log.e(Const.LOG_TAG, errMsg);
                        } catch (GooglePlayServicesNotAvailableException ignored) {
                            Log.e(Const.LOG_TAG, "GooglePlayServices not available now. " + errMsg);
                        } catch (IOException ignored) {
                            Log.e(Const.LOG_TAG, errMsg);
                        } catch (IllegalStateException ignored) {
                            Log.e(Const.LOG_TAG, errMsg);
                        }
                        return advertisingId;
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        return fetchAdvertisingId();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // Preferences are written before cachedAdvId is set, so a caller released
                        // by the loop finds the stored value already saved.
                        SharedPreferences.Editor prefs = AppContext.getSdkPreferences().edit();
                        prefs.putString(advertisingIdPrefKey, s);
                        Utils.commitOrApplyPreferences(prefs);
                        cachedAdvId = s;
                    }
                }.execute();
            }
        });
        // On the main thread the poll below would block the looper that must run onPostExecute, so
        // the loop would never end.
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new RuntimeException("getAdvId inproperly called from main thread");
        // The loop ends only when onPostExecute assigns the cache. An interrupt is logged and
        // waiting continues.
        while (cachedAdvId == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return cachedAdvId;
    }

	public static String getAdvertisingIdFromSharedPref(){
	    // Returns an empty string if no ID has been stored yet.
	    return AppContext.getSdkPreferences().getString(advertisingIdPrefKey, "");
	}
}
