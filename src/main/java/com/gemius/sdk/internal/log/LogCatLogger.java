/*
 * Sends each log call to the android.util.Log method that matches its LogLevel, passing tag,
 * message and throwable unchanged.
 */
package com.gemius.sdk.internal.log;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * A {@link Logger} that logs messages to LogCat using the {@link android.util.Log} methods.
 */
public class LogCatLogger implements Logger {


    @Override
    public void log(@NonNull final LogLevel level,
                    @NonNull final String tag,
                    final String msg,
                    final Throwable tr) {
        // There is one case for each of the five LogLevel constants. A constant added later would
        // have no case and would be dropped without output.
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg, tr);
                break;
            case DEBUG:
                Log.d(tag, msg, tr);
                break;
            case INFO:
                Log.i(tag, msg, tr);
                break;
            case WARN:
                Log.w(tag, msg, tr);
                break;
            case ERROR:
                Log.e(tag, msg, tr);
                break;
        }
    }
}
