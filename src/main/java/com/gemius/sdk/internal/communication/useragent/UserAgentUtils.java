/*
 * Static helpers that split a system user agent at its first parenthesis and build the extra
 * segments (SDK version, app info, device and vendor IDs) that make up a custom user agent.
 */
package com.gemius.sdk.internal.communication.useragent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.BuildConfig;
import com.gemius.sdk.Config;
import com.gemius.sdk.internal.log.UserLog;

public final class UserAgentUtils {

    @NonNull
    public static String removeFirstSegmentIfPossible(@NonNull String userAgent) {
        // Keeps everything from the first '(' on, so "Mozilla/5.0 (Linux; Android)" becomes
        // "(Linux; Android)"; with no '(' the string comes back whole.
        int removeEnd = userAgent.indexOf('(');

        if (removeEnd < 0) {
            return userAgent;
        }

        return userAgent.substring(removeEnd);
    }

    @Nullable
    public static String getFirstSegment(@NonNull String userAgent) {
        // Searching for " (" drops the separating space, so the same input gives "Mozilla/5.0";
        // null when that pair is absent.
        int firstSegmentEnd = userAgent.indexOf(" (");

        if (firstSegmentEnd < 0) {
            return null;
        }

        return userAgent.substring(0, firstSegmentEnd);
    }

    @NonNull
    public static String getSdkVersionUserAgentSegment() {
        return "GemiusSDK/" + BuildConfig.GEMIUS_SDK_VERSION;
    }

    @Nullable
    public static String getAppInfoUserAgentSegment() {
        String appInfo = Config.getAppInfo();
        // Missing app info is only logged, and null still goes back.
        if (appInfo == null) {
            UserLog.e("AppInfo has not been set");
        }
        return appInfo;
    }

    @NonNull
    public static String getDeviceUIDSegment(@NonNull String deviceId) {
        return "DeviceUID: " + deviceId;
    }

    @NonNull
    public static String getVendorUIDSegment(@NonNull String appSetId) {
        return "VendorUID: " + appSetId;
    }
}
