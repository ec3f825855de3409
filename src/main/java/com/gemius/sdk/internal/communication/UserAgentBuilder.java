/*
 * Builds the User-Agent once and caches it in a volatile static field. The value is the optional
 * app info and an SDK token, followed by the system WebView agent from its first parenthesis on.
 * The WebView and WebSettings work runs on the main thread, so a caller on another thread posts
 * the build to the main looper and waits on lock until the field is set.
 */
package com.gemius.sdk.internal.communication;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gemius.sdk.Config;
import com.gemius.sdk.internal.utils.AppContext;

import java.lang.reflect.Constructor;

/**
 * Builds user agent for HTTP requests to emitter.
 *
 */
public class UserAgentBuilder {

    private static volatile String userAgent;
    private static Object lock = new Object();

    /**
     * Get user agent. Off the main thread, waits until the main thread has built it.
     */
    public static String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }
        // On the main thread the build runs inline, because posting and waiting here would block
        // the very thread the posted task needs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return getUserAgentMainThread();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Building and notifying under lock means a waiter that checked the
                            // field under the same lock cannot miss the notification.
                            synchronized (lock) {
                                getUserAgentMainThread();
                                lock.notifyAll();
                            }
                        }
                    }
            );
            synchronized (lock) {
                if (userAgent != null)
                    return userAgent;
                try {
                    // Waits again after a spurious wakeup; an interrupt ends the wait early, keeps
                    // the thread's flag, and the method may then return null.
                    while (userAgent == null)
                        lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return userAgent;
        }
    }

    public static String getUserAgentMainThread() {
        if (userAgent != null) {
            return userAgent;
        }
        Context context = AppContext.get();
        //construct user agent; built in a local and published once whole
        String userAgent = "GemiusSDK/1.2.6 ";
        if (Config.getAppInfo() != null)
            userAgent = Config.getAppInfo() + " " + userAgent;

        try {

            String sysAgent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    sysAgent = WebSettings.getDefaultUserAgent(context);
                } catch (Exception e) {
                    sysAgent = getUserAgentFromWebView(context);
                    e.printStackTrace();
                }
            } else {
                sysAgent = getUserAgentFromWebView(context);
            }
            // Example: a system agent of "Mozilla/5.0 (Linux; Android 10) AppleWebKit" gives
            // "GemiusSDK/1.2.6 (Linux; Android 10) AppleWebKit". A null agent, or one with no "(",
            // throws; the exception is caught and the prefix alone is cached.
            userAgent += sysAgent.substring(sysAgent.indexOf("("));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        UserAgentBuilder.userAgent = userAgent;
        return userAgent;
    }

    private static String getUserAgentFromWebView(final Context context) {
        String sysAgent = null;
        try {
            // Tries the hidden WebSettings(Context, WebView) constructor by reflection. On any
            // exception it falls back to creating a real WebView, which has to happen on the main
            // thread.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                sysAgent = settings.getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            WebView mWeb = new WebView(context);
            WebSettings settings = mWeb.getSettings();
            sysAgent = settings.getUserAgentString();
        }
        return sysAgent;
    }
}
