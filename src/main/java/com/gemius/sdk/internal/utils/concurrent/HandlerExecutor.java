/*
 * Runs each submitted Runnable later on the thread of a Handler's Looper, which is the main Looper
 * when neither a Looper nor a Handler is given. A failing command can be passed to an optional
 * uncaught-exception handler, rethrown, or both, depending on the two settings as they stand when
 * the failure happens.
 */
package com.gemius.sdk.internal.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;

/**
 * Executor that runs assigned Runnables on a thread using a {@link Handler}.
 */
@SuppressWarnings("unused")
public class HandlerExecutor implements Executor {
    private final Handler handler;
    @Nullable
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
    private boolean rethrowCaughtExceptions = false;

    public HandlerExecutor() {
        this(Looper.getMainLooper());
    }

    public HandlerExecutor(Looper looper) {
        this(new Handler(looper));
    }

    public HandlerExecutor(@NonNull Handler handler) {
        this.handler = handler;
    }

    public void setUncaughtExceptionHandler(@Nullable Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    public void setRethrowCaughtExceptions(boolean rethrowCaughtExceptions) {
        this.rethrowCaughtExceptions = rethrowCaughtExceptions;
    }

    @Override
    public void execute(final Runnable command) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (Throwable t) {
                    // Reads the field once into a local, so the null check and the call below use
                    // the same handler even if the setter runs in between.
                    Thread.UncaughtExceptionHandler exceptionHandler = uncaughtExceptionHandler;
                    if (exceptionHandler == null) {
                        // With no handler set, the failure propagates out of the posted Runnable
                        // on the Looper's thread, as if this wrapper were absent.
                        throw t;
                    } else {
                        exceptionHandler.uncaughtException(Thread.currentThread(), t);
                        // After reporting, the failure is still propagated when rethrowing is
                        // enabled, so reporting and propagation can be combined.
                        if (rethrowCaughtExceptions) throw t;
                    }
                }
            }
        });
    }
}
