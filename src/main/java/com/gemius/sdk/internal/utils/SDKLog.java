package com.gemius.sdk.internal.utils;

import android.util.Log;

import com.gemius.sdk.Config;

/**
 * Thin wrappers over android.util.Log that all use the SDK tag. Each one logs nothing unless
 * Config.isLoggingEnabled is true.
 */
public final class SDKLog {
	/**
	 * Send a DEBUG message to log.
	 * 
	 * @param str
	 *            text message to log
	 */
	public static void d(String str) {
		if (Config.isLoggingEnabled()) {
			Log.d(Const.LOG_TAG, str);
		}
	}

	/**
	 * Send a DEBUG message and a <code>Throwable</> object to log.
	 * 
	 * @param str
	 *            text message to log
	 * @param exception
	 *            <code>Throwable</code> object to log
	 */
	public static void d(String str, Throwable exception) {
		if (Config.isLoggingEnabled()) {
			Log.d(Const.LOG_TAG, str, exception);
		}
	}

	/**
	 * Send an ERROR message to log.
	 * 
	 * @param str
	 *            text message to log
	 */
	public static void e(String str) {
		if (Config.isLoggingEnabled()) {
			Log.e(Const.LOG_TAG, str);
		}
	}

	/**
	 * Send an error message and a <code>Throwable</> object to log
	 * (logged at WARN level).
	 * 
	 * @param str
	 *            text message to log
	 * @param exception
	 *            <code>Throwable</code> object to log
	 */
	public static void e(String str, Throwable exception) {
		if (Config.isLoggingEnabled()) {
			// This logs at WARN, not ERROR, so these entries are filtered with warnings.
			Log.w(Const.LOG_TAG, str, exception);
		}
	}

	/**
	 * Send a INFO message to log.
	 * 
	 * @param str
	 *            text message to log
	 */
	public static void i(String str) {
		if (Config.isLoggingEnabled()) {
			Log.i(Const.LOG_TAG, str);
		}
	}

	/**
	 * Send a INFO message and a <code>Throwable</> object to log.
	 * 
	 * @param str
	 *            text message to log
	 * @param exception
	 *            <code>Throwable</code> object to log
	 */
	public static void i(String str, Throwable exception) {
		if (Config.isLoggingEnabled()) {
			Log.i(Const.LOG_TAG, str, exception);
		}
	}

	/**
	 * Send a VERBOSE message to log.
	 * 
	 * @param str
	 *            text message to log
	 */
	public static void v(String str) {
		if (Config.isLoggingEnabled()) {
			Log.v(Const.LOG_TAG, str);
		}
	}

	/**
	 * Send a VERBOSE message and a <code>Throwable</> object to log.
	 * 
	 * @param str
	 *            text message to log
	 * @param exception
	 *            <code>Throwable</code> object to log
	 */
	public static void v(String str, Throwable exception) {
		if (Config.isLoggingEnabled()) {
			Log.v(Const.LOG_TAG, str, exception);
		}
	}

	/**
	 * Send a WARNING message to log.
	 * 
	 * @param str
	 *            text message to log
	 */
	public static void w(String str) {
		if (Config.isLoggingEnabled()) {
			Log.w(Const.LOG_TAG, str);
		}
	}

	/**
	 * Sends a WARNING message and a Throwable to the log.
	 */
	public static void w(String str, Throwable exception) {
		if (Config.isLoggingEnabled()) {
			Log.w(Const.LOG_TAG, str, exception);
		}
	}
}
