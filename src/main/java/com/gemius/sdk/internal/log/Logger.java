package com.gemius.sdk.internal.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A pluggable logging infrastructure used by Gemius SDK to report debug information.
 */
public interface Logger {

    /**
     * Called by Gemius SDK to log a message.
     * @param level the log level
     * @param tag the tag for the message
     * @param msg the log message
     * @param tr an exception to log
     */
    void log(@NonNull final LogLevel level,
             @NonNull final String tag,
             @Nullable final String msg,
             @Nullable final Throwable tr);
}
