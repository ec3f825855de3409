package com.gemius.sdk.internal.log;

import androidx.annotation.NonNull;

import com.gemius.sdk.Config;

/**
 * A {@link Logger} that checks {@link Config#isLoggingEnabled()} before delegating the call to another logger.
 */
public class ConfigEnabledLogger implements Logger {

    private final Logger delegate;

    public ConfigEnabledLogger(final Logger delegate) {
        this.delegate = delegate;
    }


    @Override
    public void log(@NonNull final LogLevel level,
                    @NonNull final String tag,
                    final String msg,
                    final Throwable tr) {
        // Checked on every call, so toggling logging takes effect at once.
        if (Config.isLoggingEnabled()) {
            delegate.log(level, tag, msg, tr);
        }
    }
}
