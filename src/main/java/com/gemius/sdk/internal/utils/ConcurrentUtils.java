package com.gemius.sdk.internal.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Utility methods for handling concurrency in GemiusSDK.
 */
public final class ConcurrentUtils {

    private ConcurrentUtils() {
    }

    /**
     * Determine if the code is currently running on the main thread.
     *
     * @return <tt>true</tt> if the code is currently running on the main thread
     */
    public static boolean isRunningOnMainThread() {
        // Compares loopers. A thread without a looper gives null, which is never the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Create a new {@link Handler} that posts to the main thread.
     *
     * @return a new {@link Handler} that posts to the main thread
     */
    public static Handler newMainThreadHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
