/*
 * Fans each log call out to every logger in a given collection.
 */
package com.gemius.sdk.internal.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A class that duplicates log messages to several other loggers.
 */
public class TeeLogger implements Logger {

    /**
     * The collection is kept by reference, so later changes to it affect which loggers receive
     * calls.
     */
    private final Iterable<Logger> loggers;

    public TeeLogger(final Iterable<Logger> loggers) {
        this.loggers = loggers;
    }

    @Override
    public void log(@NonNull final LogLevel level,
                    @NonNull final String tag,
                    @Nullable final String msg,
                    @Nullable final Throwable tr) {
        // Loggers are called in iteration order, and an exception from one stops the rest.
        for (final Logger logger : loggers) {
            logger.log(level, tag, msg, tr);
        }
    }
}
