/*
 * Computes where a view sits on screen, in dp, as an offset from the activity's content view
 * rather than from the screen edge, so system bars above the content are not counted. It can be
 * called from any thread. On the UI thread it measures directly. On other threads it posts the
 * measurement to the view's queue and blocks on a semaphore until the UI thread has stored the
 * result in a holder. Width and height are the view's own size, converted to dp.
 */
package com.gemius.sdk.adocean.internal.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.gemius.sdk.adocean.internal.mraid.AdContainerPosition;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Utils;

import java.util.concurrent.Semaphore;

public class AdContainerPositionHelper {

    /**
     * Measuring on the UI thread directly avoids posting to the thread's own queue and then
     * blocking on it, which would never finish.
     */
    public AdContainerPosition getPositionOfViewWithoutSystemBars(View view) {
        if (Utils.isUiThread()) {
            return getPositionOfViewWithoutSystemBarsUiThread(view);
        } else {
            return getPositionOfViewWithoutSystemBarsWorkerThread(view);
        }
    }

    @WorkerThread
    private AdContainerPosition getPositionOfViewWithoutSystemBarsWorkerThread(final View view) {
        final Utils.Holder<AdContainerPosition> holder = new Utils.Holder<>();
        // Starts with zero permits, so the acquire below blocks until the posted runnable releases
        // one.
        final Semaphore semaphore = new Semaphore(0);

        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    holder.setValue(getPositionOfViewWithoutSystemBarsUiThread(view));
                } finally {
                    // Released in finally so the waiting thread wakes even if the measurement
                    // throws; in that case the holder is left without a value.
                    semaphore.release();
                }
            }
        });
        // An interrupt ends the wait early: acquire only logs the exception, and the holder may be
        // read before the UI thread has written it.
        acquire(semaphore);

        return holder.getValue();
    }

    private void acquire(Semaphore semaphore) {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            SDKLog.w("Exception on acquiring semaphore", e);
        }
    }

    @UiThread
    private AdContainerPosition getPositionOfViewWithoutSystemBarsUiThread(View view) {
        AdContainerPosition viewPosition = getPositionOfView(view);

        // Example: a view at (20, 100) dp on screen inside a content view at (0, 24) dp gives x
        // 20, y 76.
        AdContainerPosition rootViewPositionInDp = getRootViewPosition(view);
        int x = viewPosition.getX() - rootViewPositionInDp.getX();
        int y = viewPosition.getY() - rootViewPositionInDp.getY();
        int width = viewPosition.getWidth();
        int height = viewPosition.getHeight();
        return new AdContainerPosition(x, y, width, height);
    }

    private AdContainerPosition getRootViewPosition(View view) {
        View rootView = findRootView(view);
        if (rootView != null) {
            return getPositionOfView(rootView);
        } else {
            SDKLog.w("Root view not found for " + view);
            // A zero rectangle subtracts nothing, so the returned position stays relative to the
            // screen.
            return new AdContainerPosition(0, 0, 0, 0);
        }
    }

    @Nullable
    private View findRootView(View view) {
        Context context = view.getContext();
        // A root is found only when the view's context is itself an Activity instance; any other
        // context yields null.
        if (context instanceof Activity) {
            return ((Activity) context).findViewById(
                    android.R.id.content);
        }
        return null;
    }

    private AdContainerPosition getPositionOfView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Context context = view.getContext();

        int x = DisplayUtils.pxToDp(context, location[0]);
        int y = DisplayUtils.pxToDp(context, location[1]);
        int width = DisplayUtils.pxToDp(context, view.getWidth());
        int height = DisplayUtils.pxToDp(context, view.getHeight());

        return new AdContainerPosition(x, y, width, height);
    }
}
