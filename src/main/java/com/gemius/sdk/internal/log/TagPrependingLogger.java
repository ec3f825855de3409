/*
 * Decorates log calls by putting a fixed prefix in front of the caller's tag before passing them
 * to another logger.
 */
package com.gemius.sdk.internal.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A class that prepends tag to log messages before delegating the call to another logger.
 */
public class TagPrependingLogger implements Logger {

    private final Logger delegate;
    private final String tag;

    public TagPrependingLogger(final Logger delegate, final String tag) {
        this.delegate = delegate;
        this.tag = tag;
    }

    @Override
    public void log(@NonNull final LogLevel level,
                    @NonNull final String tag,
                    @Nullable final String msg,
                    @Nullable final Throwable tr) {
        final String loggerTagToUse;
        // An empty caller tag gives just the prefix. Otherwise the two are joined with a dot, so a
        // prefix of "GSDK" and a tag of "Net" give "GSDK.Net".
        if (tag.isEmpty()) {
            loggerTagToUse = this.tag;
        } else {
            loggerTagToUse = this.tag + '.' + tag;
        }
        delegate.log(level, loggerTagToUse, msg, tr);
    }
}
