/*
 * Loads the close-button image bundled on the classpath and turns it into a density-scaled
 * Drawable. If lookup or decoding fails, the failure is logged and null is returned, so callers
 * must accept a null Drawable.
 */
package com.gemius.sdk.adocean.internal.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.io.InputStream;

final class ResourceManager {
    private static final String SKIP_ICON = "/res/drawable/adoceansdk_close_interstitial_button.png";

    private ResourceManager() {
    }

    public static Drawable getDefaultSkipButton(Context ctx) {
        return buildDrawable(ctx, SKIP_ICON);
    }

    @Nullable
    private static Drawable buildDrawable(Context ctx, String file) {
        InputStream is = null;
        try {
            is = ResourceManager.class.getResourceAsStream(file);
            Bitmap b = BitmapFactory.decodeStream(is);
            if (b == null) {
                return null;
            }

            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            int w = b.getWidth(), h = b.getHeight();
            // Pixel sizes are treated as dp. A 40x40 image at density 3 becomes 120x120. At
            // density 1 the sizes match, and no scaled copy is made.
            int desiredW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, w, dm);
            int desiredH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, dm);
            if (desiredW != w || desiredH != h) {
                b = Bitmap.createScaledBitmap(b, desiredW, desiredH, false);
            }

            return new BitmapDrawable(ctx.getResources(), b);
        } catch (Exception e) {
            SDKLog.i("ResourceManager cannot find resource " + file, e);
        } catch (Throwable t) {
            SDKLog.i("Cannot load resource " + file, t);
        } finally {
            Utils.closeQuietly(is);
        }
        return null;
    }
}
