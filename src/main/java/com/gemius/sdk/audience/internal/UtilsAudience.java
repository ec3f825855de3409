package com.gemius.sdk.audience.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.gemius.sdk.Config;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.GoogleAdvertisingIdUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class UtilsAudience {

    public static final String PREF_UNSENT_TRACKING_LIST = "pref_unsent_tracking_list";

    private static final String PREF_DEVICE_ID = "pref_device_id";
    private static final String PREF_COLOR_DEPTH = "pref_color_depth";
    private static SharedPreferences mSharedPreferences;

    private UtilsAudience() {
    }

    /**
     * Gets or creates the device unique identifier, used to distinguish users.
     * <p/>
     * If user tracking is disabled, an empty string is returned.
     * <p/>
     * The priority is:
     * <ul>
     * <li>read the advertising ID stored in shared preferences,
     * <li>try to read the cached id value,
     * <li>if there is a device id cached and an advertising ID is stored, try to acquire the current Google advertising ID and cache it, otherwise use the stored advertising ID; if no advertising ID is stored, keep the cached value,
     * <li>otherwise try to acquire the Google advertising ID as id,
     * <li>otherwise use the Android ID as id.
     * </ul>
     *
     * @param context context
     * @return " DeviceUID: " followed by the device unique ID, or an empty string if there is none
     */
    @Deprecated
    public static String getDeviceId(Context context) {
        // With tracking off, nothing is read from or written to the stored ID.
        if (!Config.isUserTrackingEnabled())
            return "";
        String deviceId;
        context = context.getApplicationContext();
        // advertising ID stored in shared preferences
        String advId = GoogleAdvertisingIdUtils.getAdvertisingIdFromSharedPref(context);
        // try to read the cached id value
        String savedDeviceId = getSavedDeviceId(context);
        if (savedDeviceId == null || savedDeviceId.isEmpty()) {
            // try to acquire the Google advertising ID
            deviceId = GoogleAdvertisingIdUtils.getAdvId(context);
            SDKLog.v("Aqcuired advertising ID: " + savedDeviceId);

            if (deviceId != null && !deviceId.isEmpty()) {
                saveDeviceId(context, deviceId);
            } else {
                // try to acquire the Android ID if no advertising ID is available
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                SDKLog.v("Using Android ID: " + savedDeviceId);
                // The Android ID is saved even if it is null or empty, and the next call then
                // tries again because the saved value is empty.
                saveDeviceId(context, deviceId);
            }
        } else {
            SDKLog.v("Saved device ID: " + savedDeviceId);
            // advId is assumed non-null here. An empty stored advertising ID leaves the cached ID
            // unchanged.
            if (!advId.isEmpty()) {
                SDKLog.v("Saved advertising ID: " + savedDeviceId);
                // update cached ad id
                deviceId = GoogleAdvertisingIdUtils.getAdvId(context);
                SDKLog.v("Aqcuired advertising ID: " + savedDeviceId);
                if (deviceId != null && !deviceId.isEmpty()) {
                    // replace the old cached id
                    saveDeviceId(context, deviceId);
                } else {
                    // When a fresh lookup fails, the stored advertising ID is returned, but the
                    // cached device ID is not overwritten.
                    deviceId = advId;
                }
            } else {
                deviceId = savedDeviceId;
            }
        }

        SDKLog.v("Device ID: " + savedDeviceId);

        // The leading space lets the result be appended directly to a User-Agent string.
        return TextUtils.isEmpty(deviceId) ? "" : " DeviceUID: " + deviceId;
    }

    public static String getSavedDeviceId(Context context) {
        SharedPreferences preferences = getAudiencePreferences(context);
        // Returns "" when nothing has been saved, never the default null.
        return preferences.getString(PREF_DEVICE_ID, "");
    }

    public static void appendQueryParams(final Uri.Builder builder, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Caches the first instance obtained. Synchronized so concurrent first calls share a single
     * instance.
     */
    static synchronized SharedPreferences getAudiencePreferences(@NonNull Context context) {
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences("AudienceSDK", Context.MODE_PRIVATE);
        }
        return mSharedPreferences;
    }

    private static String getColorDepth(Context context) {
        // Stored values of 0 or less count as unset, and the fallback then saves 1.
        if (getPrefColorDepth(context) > 0) {
            return String.valueOf(getPrefColorDepth(context));
        }
        int colorDepth = 1;
        savePrefColorDepth(context, colorDepth);
        return String.valueOf(colorDepth);
    }

    private static int getPrefColorDepth(Context context) {
        SharedPreferences preferences = getAudiencePreferences(context);
        return preferences.getInt(PREF_COLOR_DEPTH, 0);
    }

    public static String truncate(String value, int length) {
        // A negative length means no limit. For example, ("abcdef", 3) gives "abc".
        if (length < 0) {
            return value;
        }
        if (value != null && value.length() > length) {
            return value.substring(0, length);
        }
        return value;
    }


    /**
     * Saves the device unique identifier in the AudienceSDK shared preferences.
     *
     * @param context  context
     * @param deviceId the device id
     */
    private static void saveDeviceId(Context context, final String deviceId) {
        SharedPreferences preferences = getAudiencePreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(PREF_DEVICE_ID, deviceId);
        preferencesEditor.apply();
    }

    private static void savePrefColorDepth(Context context, int colorDepth) {
        SharedPreferences preferences = getAudiencePreferences(context);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putInt(PREF_COLOR_DEPTH, colorDepth);
        preferencesEditor.apply();
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 encoding fails, the raw input is returned unencoded.
            return s;
        }
    }

}
