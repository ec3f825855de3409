/*
 * Initializes the Google Mobile Ads SDK after checking the app's manifest metadata and logging a
 * user-facing warning when the AdMob application ID still equals the SDK's placeholder string
 * resource. The check only logs, so initialization goes ahead whether or not the ID was replaced.
 */
package com.gemius.sdk.adocean.internal.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.gemius.sdk.R;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.google.android.gms.ads.MobileAds;

/**
 * Utility class for AdMob.
 */
public class AdMobUtils {
    private static final String TAG = "AdMob";

    /**
     * Initialize AdMob.
     *
     * @param context Context used to read the app's metadata and to initialize AdMob.
     */
    public static void initializeAdMob(Context context) {
        printWarningIfAdMobApplicationIdNotSet(context);
        MobileAds.initialize(context);
    }

    /**
     * A missing meta-data key gives null, which never equals the placeholder, so no warning is
     * logged in that case. A lookup failure for the app's own package is logged and otherwise
     * ignored.
     */
    private static void printWarningIfAdMobApplicationIdNotSet(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appId = appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
            String placeholderId = context.getString(R.string.gemius_sdk_placeholder_app_id);
            if (placeholderId.equals(appId)) {
                UserLog.w(TAG, "Application ID not set; Please refer to the documentation for details.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            SDKLog.e("Could not get the app's own application info.", e);
        }
    }
}
