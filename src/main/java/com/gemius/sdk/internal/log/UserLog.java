/*
 * Static entry points for messages the integrator must see: four overloads for each of the five
 * levels, twenty in all, forwarding to one shared Logger with the level, a tag that is empty when
 * omitted and a throwable that is null when omitted. Its chain matches SDKLog's except that no
 * ConfigEnabledLogger wraps it, so the logging setting never suppresses these lines.
 */
package com.gemius.sdk.internal.log;

import com.gemius.sdk.internal.utils.Const;

/**
 * Messages meant for the integrator (missing setup, misuse), written to LogCat under the "GSDK"
 * tag prefix whether or not SDK logging is enabled.
 */
public final class UserLog {

    /**
     * Only the tag prefix and LogCat output are layered here; adding the ConfigEnabledLogger
     * wrapper would make these messages disappear whenever SDK logging is off.
     */
    private static final Logger LOGGER = new TagPrependingLogger(new LogCatLogger(), Const.LOG_TAG);

    /**
     * No instances are made; all use goes through the static methods.
     */
    private UserLog() {
    }

    /**
     * As in SDKLog, the tagless overloads pass an empty tag and the overloads without a throwable
     * pass null.
     */
    public static void v(String msg) {
        LOGGER.log(LogLevel.VERBOSE, "", msg, null);
    }

    public static void v(String msg, Throwable tr) {
        LOGGER.log(LogLevel.VERBOSE, "", msg, tr);
    }

    public static void v(String tag, String msg) {
        LOGGER.log(LogLevel.VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        LOGGER.log(LogLevel.VERBOSE, tag, msg, tr);
    }

    public static void d(String msg) {
        LOGGER.log(LogLevel.DEBUG, "", msg, null);
    }

    public static void d(String msg, Throwable tr) {
        LOGGER.log(LogLevel.DEBUG, "", msg, tr);
    }

    public static void d(String tag, String msg) {
        LOGGER.log(LogLevel.DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        LOGGER.log(LogLevel.DEBUG, tag, msg, tr);
    }

    public static void i(String msg) {
        LOGGER.log(LogLevel.INFO, "", msg, null);
    }

    public static void i(String msg, Throwable tr) {
        LOGGER.log(LogLevel.INFO, "", msg, tr);
    }

    public static void i(String tag, String msg) {
        LOGGER.log(LogLevel.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        LOGGER.log(LogLevel.INFO, tag, msg, tr);
    }

    public static void w(String msg) {
        LOGGER.log(LogLevel.WARN, "", msg, null);
    }

    public static void w(String msg, Throwable tr) {
        LOGGER.log(LogLevel.WARN, "", msg, tr);
    }

    public static void w(String tag, String msg) {
        LOGGER.log(LogLevel.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        LOGGER.log(LogLevel.WARN, tag, msg, tr);
    }

    public static void e(String msg) {
        LOGGER.log(LogLevel.ERROR, "", msg, null);
    }

    public static void e(String msg, Throwable tr) {
        LOGGER.log(LogLevel.ERROR, "", msg, tr);
    }

    public static void e(String tag, String msg) {
        LOGGER.log(LogLevel.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        LOGGER.log(LogLevel.ERROR, tag, msg, tr);
    }
}
