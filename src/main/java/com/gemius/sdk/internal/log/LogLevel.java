package com.gemius.sdk.internal.log;

/**
 * A log level for {@link Logger}.
 */
public enum LogLevel {
    /**
     * Ordered from least to most severe, matching the LogCat priorities.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
