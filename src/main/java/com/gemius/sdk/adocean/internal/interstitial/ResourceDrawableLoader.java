package com.gemius.sdk.adocean.internal.interstitial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.gemius.sdk.internal.utils.SDKLog;

import java.io.InputStream;

/**
 * Utilities that allow getting drawable resources from inside android archive.
 */
class ResourceDrawableLoader {
	
	static public Drawable getCloseButtonDrawable(Context ctx) {
		return loadDrawable(ctx, "/res/drawable/adoceansdk_close_interstitial_button.png");
	}
	
	
    /**
     * Loads resource drawable from input stream
     * 
     * @param context
     *            Android application context
     * @param resourcePath
     *            path to resource inside manager's archive
     * @return drawable - may get scaled if needed and can be used directly
     */
    private static Drawable loadDrawable(Context context, String resourcePath) {
        // Returns null when the resource is missing or cannot be decoded; callers then get a
        // button with no image.
        InputStream is = null;
        Drawable d = null;
        try {
            is = ResourceDrawableLoader.class.getResourceAsStream(resourcePath);
            Bitmap b = BitmapFactory.decodeStream(is);
            if (b != null) {
                // createing drawable with properly scaled bitmap
                DisplayMetrics metrics = context.getResources()
                        .getDisplayMetrics();
                int w = b.getWidth();
                int h = b.getHeight();
                // Bitmap pixels are treated as dp; at density 2.0 a 40x40 image becomes 80x80 px.
                int w1 = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, w, metrics);
                int h1 = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, h, metrics);
                // Scaling is skipped at density 1.0, where the sizes already match.
                if (w1 != w || h1 != h) {
                    b = Bitmap.createScaledBitmap(b, w1, h1, false);
                }
                d = new BitmapDrawable(context.getResources(), b);
            }
        } catch (Exception e) {
            SDKLog.i("ResourceManager cannot find resource " + resourcePath);
        } catch (Throwable t) {
            SDKLog.i("Cannot load resource " + resourcePath, t);
        } finally {
            // The stream is closed in every path, and close errors are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return d;
    }
}
