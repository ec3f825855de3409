/*
 * Turns MRAID orientation properties into an Android ActivityInfo screen-orientation constant. A
 * forced orientation wins. Otherwise the result is either unspecified, which lets the system
 * rotate freely, or a lock to the orientation the device is in now, read from the current
 * configuration.
 */
package com.gemius.sdk.adocean.internal.common.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.gemius.sdk.adocean.internal.mraid.OrientationProperties;

public final class OrientationHelper {
    private OrientationHelper() {
    }
    public static int getNewOrientation(final OrientationProperties orientationProperties, Context context) {
        switch (orientationProperties.getForceOrientation()) {
            case PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // Example: with no forced orientation, allowOrientationChange false and the device
            // held in portrait, the result is SCREEN_ORIENTATION_PORTRAIT, so the screen stays as
            // it is.
            default:
                if (orientationProperties.getAllowOrientationChange()) {
                    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                }

                if (getCurrentOrientation(context) == OrientationProperties.Orientation.PORTRAIT) {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    public static OrientationProperties.Orientation getCurrentOrientation(Context context) {
        int currentOrientation = context.getResources().getConfiguration().orientation;
        // Any configuration value other than portrait, including undefined, is reported as
        // landscape.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return OrientationProperties.Orientation.PORTRAIT;
        } else {
            return OrientationProperties.Orientation.LANDSCAPE;
        }
    }
}
