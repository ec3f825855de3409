package com.gemius.sdk.internal.communication.useragent;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.ConcurrentUtils;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.lang.reflect.Constructor;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * A resolver of android {@link WebSettings WebSettings} default user agent without any custom modifications made by the Gemius SDK.<br/>
 * It has to be instantiated early, before any possible modifications made by the Gemius SDK happen.<br/>
 * <strong>Getting the default user agent has to be done from the main thread. If {@link #get() get()}
 * is called from a worker thread, it will call <code>WebSettings.getDefaultUserAgent(context)</code> on the main thread,
 * but the worker thread will be blocked until it is finished.</strong>
 */
public final class SystemUserAgentResolver implements Resolver<String> {

    private static final String TAG = "UserAgent";

    /**
     * Used only when the caller is off the main thread, to hop onto it before touching WebView
     * APIs.
     */
    private final Executor mainThreadExecutor;

    private final Context context;

    /**
     * Constructs a new instance of the resolver.
     *
     * @param mainThreadExecutor an executor which executes runnables on the device's main thread
     */
    public SystemUserAgentResolver(Context context, Executor mainThreadExecutor) {
        this.context = context;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    @Override
    public void resolve(final Callback<String> callback) {
        // On the main thread the callback runs synchronously, before resolve returns; otherwise it
        // runs later on the main thread.
        if (ConcurrentUtils.isRunningOnMainThread()) {
            callback.onResolved(getSystemUserAgentInternal());
        } else {
            mainThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onResolved(getSystemUserAgentInternal());
                }
            });
        }
    }

    /**
     * Returns the default user agent of this device.
     * Should be called from and runs on the device's main thread, which is guaranteed to happen if this method is called
     * from the main thread.<br/>
     * If this method is called from a worker thread, it will call <code>WebSettings.getDefaultUserAgent(context)</code>
     * on the main thread, but the worker thread will be blocked until it is finished. If retrieving the default user agent fails,
     * it will be obtained on the main thread using Android's {@link WebView WebView}.
     *
     * @return the default user agent of this device.
     */
    @Override
    @Nullable
    public String get() {
        if (ConcurrentUtils.isRunningOnMainThread()) {
            return getSystemUserAgentInternal();
        }
        // One-element array so the main-thread runnable can hand its result back to this thread.
        final String[] systemUserAgent = {null};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                systemUserAgent[0] = getSystemUserAgentInternal();
                countDownLatch.countDown();
            }
        });
        // If interrupted, the wait is abandoned and null is returned even though the main-thread
        // task may still finish later.
        try {
            // Blocks forever if the main thread is itself waiting on this thread, so get must not
            // be called from anything the main thread blocks on.
            countDownLatch.await();
        } catch (InterruptedException e) {
            SDKLog.w(TAG, "User Agent Acquisition interrupted", e);
            Thread.currentThread().interrupt();
        }
        return systemUserAgent[0];
    }

    @Nullable
    @MainThread
    private String getSystemUserAgentInternal() {
        // The outer catch also covers Errors and failures in the WebView fallback, so this method
        // never throws and yields null instead.
        try {
            try {
                return getWebSettingsUserAgent();
            } catch (Exception e) {
                SDKLog.e(TAG, "Error getting WebSettings User Agent", e);
                return getWebViewUserAgent();
            }
        } catch (Throwable t) {
            SDKLog.e(TAG, "Error getting User Agent", t);
            return null;
        }
    }

    @MainThread
    private String getWebViewUserAgent() {
        try {
            // Builds a WebSettings with no WebView attached; any failure here, including
            // reflection being denied, drops to the real WebView below.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(this.context, null);
                return settings.getUserAgentString();
            } finally {
                // Restores accessibility even when newInstance or getUserAgentString throws.
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // Fall back to a real WebView instance
            return new WebView(this.context).getSettings().getUserAgentString();
        }
    }

    private String getWebSettingsUserAgent() {
        return WebSettings.getDefaultUserAgent(this.context);
    }
}
