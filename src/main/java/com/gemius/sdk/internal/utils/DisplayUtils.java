package com.gemius.sdk.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.gemius.sdk.internal.log.SDKLog;

import java.util.concurrent.Semaphore;

/**
 * Utility methods to get the size of a display.
 */
public class DisplayUtils {

    public enum Unit {
        PX, DP
    }

    private DisplayUtils() {
    }

    /**
     * Return the size of the real display in the specific dimension {@link Unit}.
     * This method returns the real size of the display without subtracting any window decor or applying any compatibility scale factors.
     *
     * @param context    the context
     * @param returnUnit the required unit, either {@link Unit#PX} or {@link Unit#DP}
     * @return the size of the display
     */
    public static Size getRealDisplaySize(Context context, Unit returnUnit) {
        // Both branches read the physical display size, including decor areas.
        switch (returnUnit) {
            case PX:
                return getRealDisplaySizeInPx(context);
            case DP:
                return pxToDp(context, getRealDisplaySizeInPx(context));
            default:
                throw new IllegalArgumentException("Unknown unit type: " + returnUnit);
        }
    }

    /**
     * Return the size of the display in the specific dimension {@link Unit}.
     * On devices where there are system decorations (for instance the status bar) the returned size excludes the area
     * used for decorations, so it can be smaller than the actual physical size
     *
     * @param context    the context
     * @param returnUnit the required unit, either {@link Unit#PX} or {@link Unit#DP}
     * @return the size of the display
     */
    public static Size getDisplaySize(Context context, Unit returnUnit) {
        switch (returnUnit) {
            case PX:
                return getDisplaySizeInPx(context);
            case DP:
                return pxToDp(context, getDisplaySizeInPx(context));
            default:
                throw new IllegalArgumentException("Unknown unit type: " + returnUnit);
        }
    }

    /**
     * Returns the logical density of the display.
     *
     * @param context the context
     * @return the display density scale factor (see {@link DisplayMetrics#density})
     */
    public static float getDevicePixelRatio(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.density;
    }

    /**
     * Converts pixel value to density-independent pixels (see {@link DisplayMetrics#density}).
     *
     * @param context the context
     * @param pixels  in pixels
     * @return corresponding value in DPs
     */
    public static int pxToDp(final Context context, final int pixels) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Truncates toward zero. Example: 301 px at density 2.0 gives 150 dp.
        return (int) (pixels / dm.density);
    }

    /**
     * Converts device-independent pixels to pixel (see {@link DisplayMetrics#density}).
     *
     * @param context the context
     * @param dp      in density-independent pixels
     * @return corresponding value in pixels
     */
    public static int dpToPx(final Context context, final float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel. Example: 50 dp at density 1.5 gives 75 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm));
    }

    /**
     * Converts dimensions in pixels to dimensions in density-independent pixels (see {@link DisplayMetrics#density}).
     */
    public static Size pxToDp(final Context context, final Size sizeInPx) {
        final int widthDp = DisplayUtils.pxToDp(context, sizeInPx.getWidth());
        final int heightDp = DisplayUtils.pxToDp(context, sizeInPx.getHeight());
        return new Size(widthDp, heightDp);
    }

    /**
     * Converts dimensions in density-independent pixels to dimensions in pixels (see {@link DisplayMetrics#density}).
     */
    public static Size dpToPx(final Context context, final Size sizeInDp) {
        final int widthPx = DisplayUtils.dpToPx(context, sizeInDp.getWidth());
        final int heightPx = DisplayUtils.dpToPx(context, sizeInDp.getHeight());
        return new Size(widthPx, heightPx);
    }

    /**
     * Return the size of the application visible display in the specific dimension {@link Unit}.
     * On devices where there are system decorations (for instance the status bar) the returned size excludes the area
     * used for decorations, so it can be smaller than the actual physical size
     *
     * @param activity   the activity
     * @param returnUnit the required unit, either {@link Unit#PX} or {@link Unit#DP}
     * @return the size of the display
     */
    public static Size getAppAvailableDisplaySize(final Activity activity, final Unit returnUnit) {
        // On the UI thread the view is read directly; posting and then waiting there would
        // deadlock.
        if (Utils.isUiThread()) {
            return getViewSizeUiThread(findRootViewUiThread(activity), returnUnit);
        } else {
            return getSizeOnceViewIsCreated(findRootViewWorkerThread(activity), returnUnit);
        }
    }

    /**
     * Return the size of the application visible display in the specific dimension {@link Unit}.
     * Using the activity the view belongs to to get the rootView to get the size info.
     * On devices where there are system decorations (for instance the status bar) the returned size excludes the area
     * used for decorations, so it can be smaller than the actual physical size
     *
     * @param view       the view
     * @param returnUnit the required unit, either {@link Unit#PX} or {@link Unit#DP}
     * @return the size of the display
     */
    public static Size getAppAvailableDisplaySize(final View view, final Unit returnUnit) {
        if (Utils.isUiThread()) {
            return getViewSizeUiThread(findRootViewUiThread(view), returnUnit);
        } else {
            return getSizeOnceViewIsCreated(findRootViewWorkerThread(view), returnUnit);
        }
    }

    private static Size getDisplaySizeInPx(final Context context) {
        final Display display = getDisplay(context);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    private static Size getRealDisplaySizeInPx(final Context context) {
        final Display display = getDisplay(context);
        final Point displaySize = new Point();
        display.getRealSize(displaySize);
        return new Size(displaySize.x, displaySize.y);
    }

    private static Display getDisplay(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    private static View findRootViewUiThread(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Blocks the worker thread until the UI thread has looked up the content view.
     */
    private static View findRootViewWorkerThread(final Activity activity) {
        final Utils.Holder<View> viewHolder = new Utils.Holder<>();
        final Semaphore semaphore = new Semaphore(0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    viewHolder.setValue(findRootViewUiThread(activity));
                } finally {
                    // Release in finally so a failure still unblocks the waiting thread.
                    semaphore.release();
                }
            }
        });
        // On interruption this returns early, possibly with a null view.
        acquire(semaphore);
        return viewHolder.getValue();
    }

    private static View findRootViewWorkerThread(final View view) {
        final Utils.Holder<View> viewHolder = new Utils.Holder<>();
        final Semaphore semaphore = new Semaphore(0);
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    viewHolder.setValue(findRootViewUiThread(view));
                } finally {
                    semaphore.release();
                }
            }
        });
        acquire(semaphore);
        return viewHolder.getValue();
    }

    @UiThread
    private static View findRootViewUiThread(final View view) {
        View rootView = null;
        final Context context = view.getContext();
        // Only an Activity context has a content view; other contexts give null.
        if (context instanceof Activity) {
            rootView = findRootViewUiThread((Activity) context);
        }
        return rootView;
    }

    /**
     * Reads the view size on the view's UI thread once the posted task runs, blocking the calling thread until then.
     */
    @NonNull
    private static Size getSizeOnceViewIsCreated(final View view, final Unit returnUnit) {
        // A null root view reports 0x0 rather than blocking.
        if (view == null) return new Size(0, 0);
        final Utils.Holder<Size> resultHolder = new Utils.Holder<>();
        final Semaphore semaphore = new Semaphore(0);
        // Posting to the view queues the read until after pending layout, so a newly created view
        // has a size.
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    resultHolder.setValue(getViewSizeUiThread(view, returnUnit));
                } finally {
                    semaphore.release();
                }
            }
        });
        acquire(semaphore);
        final Size size = resultHolder.getValue();
        // An interrupted wait or an exception on the UI thread leaves the holder empty, so 0x0 is
        // returned.
        if (size == null) return new Size(0, 0);
        return size;
    }

    @UiThread
    private static Size getViewSizeUiThread(View view, Unit returnUnit) {
        if (view == null) return new Size(0, 0);
        // The size is 0x0 before the view has been laid out.
        Size sizePx = new Size(view.getWidth(), view.getHeight());
        if (returnUnit == Unit.DP) {
            return pxToDp(view.getContext(), sizePx);
        } else return sizePx;
    }

    private static void acquire(final Semaphore semaphore) {
        try {
            // Waits without a timeout, so a UI thread that never runs the task blocks the caller
            // forever.
            semaphore.acquire();
        } catch (InterruptedException e) {
            SDKLog.w("Exception on acquiring semaphore", e);
            Thread.currentThread().interrupt();
        }
    }
}
