package com.gemius.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.communication.useragent.UserWebViewUserAgentResolver;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.storage.SimpleStorage;
import com.gemius.sdk.internal.storage.Storage;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.util.concurrent.Executor;

import org.acra.ACRA;

/**
 * A set of global configuration methods.
 */
public final class Config {
    /**
     * Upper bound on redirects followed for a single request.
     */
    public static final int MAX_REDIRECTS = 10;

    private static final String CHAR_SPACE = " ";

    /**
     * Static, process-wide flags shared by every Gemius module; they are not persisted, so they
     * reset to these defaults on each process start.
     */
    private static boolean mLogEnabled = false;
    private static boolean mUserTrackingEnabled = true;

    /**
     * Holds the WebView user agent resolved for getUA4WebView; it is emptied whenever user
     * tracking is switched off.
     */
    @Deprecated
    private static final Storage<String> uA4WebViewCache = new SimpleStorage<>();

    private static String sAppName;
    private static String sAppVer;

    private Config() {
    }

    /**
     * Returns flag indicating whether user ID tracking is enabled or disabled
     *
     * @return {@code true} if user ID tracking is enabled
     */
    public static boolean isUserTrackingEnabled() {
        return mUserTrackingEnabled;
    }

    /**
     * Allows enable\disable user ID tracking.
     *
     * @param enabled {@code true} if user ID tracking should be enabled, {@code false} otherwise
     */
    public static void setUserTrackingEnabled(boolean enabled) {
        // Disabling also drops the cached user agent, so the next getUA4WebView call resolves it
        // again.
        mUserTrackingEnabled = enabled;
        if (!enabled) {
            uA4WebViewCache.write(null);
        }
    }

    /**
     * Clears cookies used by Gemius modules.
     *
     * @param context application Context object
     */
    public static void clearTrackingCookies(Context context) {
        // Every public entry point initializes Dependencies first so the error reporter exists
        // even if the work below fails.
        Dependencies dependencies = Dependencies.init(context);
        try {
            dependencies.getCookieHelper().clear();
        } catch (Throwable th) {
            // Failures are reported and then rethrown unchanged, so callers still see the original
            // exception.
            dependencies.getErrorReporter().reportFatalError(th);
            throw th;
        }
    }

    @Nullable
    public static String getAppInfo() {
        // Both parts must be non-empty; e.g. "MyApp" and "1.2" give "MyApp/1.2", while a missing
        // version yields null instead of "MyApp/".
        if (!TextUtils.isEmpty(sAppName) && !TextUtils.isEmpty(sAppVer)) {
            return sAppName + '/' + sAppVer;
        }
        return null;
    }

    /**
     * Get SDK version.
     *
     * @return SDK version in a format &lt;major&gt;.&lt;minor&gt;.&lt;patch&gt;
     */
    public static String getSdkVersion() {
        return BuildConfig.GEMIUS_SDK_VERSION;
    }

    /**
     * Returns {@code UserAgent} string for use in a WebView. The value is cached once resolved.
     *
     * @param context application Context object
     * @return {@code UserAgent} string
     * @deprecated Use {@link #getSdkUserAgent(Context, UserAgentCallback)} instead.
     */
    @Deprecated
    public static String getUA4WebView(final Context context) {
        Dependencies dependencies = Dependencies.init(context);
        try {
            // A cached value wins; the resolver is consulted only until a result has been written.
            String userAgent = uA4WebViewCache.read();
            if (userAgent != null) {
                SDKLog.v("getUA4WebView", "Cached UA: " + userAgent);

                return userAgent;
            }

            final UserWebViewUserAgentResolver userAgentResolver =
                dependencies.getLegacyUserWebViewUserAgentResolver();

            // Resolution runs through a callback that only fills the cache; this call still
            // returns the resolver's legacyGet value, which may differ from what is later cached.
            userAgentResolver.resolve(new Resolver.Callback<String>() {
                @Override
                public void onResolved(String result) {
                    uA4WebViewCache.write(result);
                }
            });

            return userAgentResolver.legacyGet();
        } catch (Throwable th) {
            dependencies.getErrorReporter().reportFatalError(th);
            throw th;
        }
    }

    /**
     * Asynchronously returns UserAgent string with which requests are sent to Gemius server from Gemius SDK.
     * Once result is computed the callback is called on main thread.
     *
     * @param context  application Context object
     * @param callback callback which receives result
     */
    public static void getSdkUserAgent(@NonNull final Context context, @NonNull final UserAgentCallback callback) {
        // The application context is used so the dependencies do not keep a reference to an
        // Activity passed in.
        Dependencies dependencies = Dependencies.init(context.getApplicationContext());
        try {
            final Executor mainThreadExecutor = dependencies.getMainThreadExecutor();
            Resolver<String> userAgentResolver = dependencies.getUserWebViewUserAgentResolver();

            userAgentResolver.resolve(new Resolver.Callback<String>() {
                @Override
                public void onResolved(final String result) {
                    // Results are handed to the main thread executor, so the callback always runs
                    // there whatever thread resolved the value.
                    mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUserAgentResolved(result);
                        }
                    });
                }
            });
        } catch (Throwable th) {
            dependencies.getErrorReporter().reportFatalError(th);
            throw th;
        }
    }

    /**
     * Synchronously returns UserAgent string with which requests are sent to Gemius server from Gemius SDK.
     *
     * @param context application Context object
     * @return UserAgent string
     * @see #getSdkUserAgent(Context, UserAgentCallback)
     */
    public static String getSdkUserAgent(@NonNull Context context) {
        Dependencies dependencies = Dependencies.init(context.getApplicationContext());
        try {
            Resolver<String> userAgentResolver = dependencies.getUserWebViewUserAgentResolver();

            // Blocks the caller until the resolver produces a value.
            return userAgentResolver.get();
        } catch (Throwable th) {
            dependencies.getErrorReporter().reportFatalError(th);
            throw th;
        }
    }

    /**
     * Returns the state of log messages
     *
     * @return {@code true} when logging is enabled
     */
    public static boolean isLoggingEnabled() {
        return mLogEnabled;
    }

    /**
     * Enables or disables logging
     *
     * @param enable flag indicating whether logging should be enabled or not
     */
    public static void setLoggingEnabled(boolean enable) {
        mLogEnabled = enable;
    }

    /**
     * Both arguments must be non-null, or replaceAll throws NullPointerException. Invalid input is
     * corrected and logged, not rejected.
     */
    public static void setAppInfo(String appName, String appVer) {
        sAppName = validateAppName(appName);
        // A warning is logged only when cleanup changed the value; e.g. "My App!" is stored as
        // "MyApp".
        if (!sAppName.equals(appName)) {
            UserLog.w("Config", "AppName \"" + appName + "\"is invalid, SDK auto convert to  \"" + sAppName + '"');
        }
        sAppVer = validateSingleWord(appVer);
        if (!sAppVer.equals(appVer)) {
            UserLog.w("Config", "AppVer \"" + appVer + "\"is invalid, SDK auto convert to  \"" + sAppVer + '"');
        }
    }

    static void setAppInfo(@NonNull Context context) {
        Dependencies dependencies = Dependencies.init(context);
        ErrorReporter errorReporter = dependencies.getErrorReporter();
        try {
            // Reads the host app's own package, so the package name and versionName become the app
            // info; flags 0 requests no extra data.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            setAppInfo(packageInfo.packageName, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException th) {
            errorReporter.reportNonFatalError(th);
            Log.wtf("Config", th);
        }
    }

    /**
     * Deprecated in favor of {@link #isUserTrackingEnabled}()
     *
     * @return {@code true} if user ID tracking is enabled
     */
    @Deprecated
    public static boolean cookiesEnabled() {
        return isUserTrackingEnabled();
    }

    /**
     * Deprecated in favor of {@link #setUserTrackingEnabled(boolean)}
     * and  {@link #clearTrackingCookies(Context)}
     */
    @Deprecated
    public static void disableCookies(Context context) {
        Dependencies dependencies = Dependencies.init(context);
        try {
            // Tracking is turned off before cookies are cleared, so no request can store new
            // cookies in between.
            setUserTrackingEnabled(false);
            clearTrackingCookies(context);
        } catch (Throwable th) {
            dependencies.getErrorReporter().reportFatalError(th);
            throw th;
        }
    }

    /**
     * Deprecated in favor of {@link #setUserTrackingEnabled(boolean)}
     */
    @Deprecated
    public static void enableCookies() {
        setUserTrackingEnabled(true);
    }

    /**
     * Returns flag indicating whether current process is a ACRA report sender process.
     *
     * @see ACRA#isACRASenderServiceProcess()
     */
    public static boolean isErrorReportingSenderProcess(Context context) {
        try {
            return ACRA.isACRASenderServiceProcess();
        } catch (Throwable th) {
            Dependencies.init(context).getErrorReporter().reportFatalError(th);
            throw th;
        }
    }

    /**
     * Spaces are removed first, then every run of characters outside ASCII letters and digits, so
     * the result may be empty.
     */
    private static String validateAppName(String appName) {
        String tmp = validateSingleWord(appName);

        return tmp.replaceAll("[^a-zA-Z0-9]+", "");
    }

    /**
     * Removes only plain space characters; tabs and other whitespace stay.
     */
    private static String validateSingleWord(String appVer) {
        return appVer.replaceAll(CHAR_SPACE, "");
    }

    public interface UserAgentCallback {
        /**
         * Called when UserAgent string is computed asynchronously.
         *
         * @param userAgent computed UserAgent string
         */
        void onUserAgentResolved(String userAgent);
    }
}
