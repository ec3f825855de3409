/*
 * Creates the SDK's shared services once and hands them out. They include an error reporter, a
 * Gson with the SDK's adapters, an in-memory cookie helper with the HTTP client that uses it, a
 * main-thread executor, pooled executors, and resolvers for the system user agent, device id, app
 * set id and WebView user agent. init must run, with any Context, before get; get throws until
 * then, and isInitialized lets a caller check without throwing. The constructor builds services in
 * dependency order: the HTTP client takes the cookie helper, and the WebView user agent resolver
 * takes the three other resolvers and the common pool.
 */
package com.gemius.sdk.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.communication.cookie.CookieHelper;
import com.gemius.sdk.internal.communication.useragent.SystemUserAgentResolver;
import com.gemius.sdk.internal.communication.useragent.UserWebViewUserAgentResolver;
import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.errorreport.NullErrorReporter;
import com.gemius.sdk.internal.errorreport.acra.AcraErrorReporter;
import com.gemius.sdk.internal.errorreport.acra.GemiusSdkVersionCollector;
import com.gemius.sdk.internal.errorreport.acra.PluginLoaders;
import com.gemius.sdk.internal.gson.BaseEventDeserializer;
import com.gemius.sdk.internal.gson.EventAdapterFactory;
import com.gemius.sdk.internal.storage.SimpleStorage;
import com.gemius.sdk.internal.utils.Const;
import com.gemius.sdk.internal.utils.androidid.AndroidIdResolver;
import com.gemius.sdk.internal.utils.appsetid.AppSetIdResolver;
import com.gemius.sdk.internal.utils.appsetid.SdkAppSetIdResolver;
import com.gemius.sdk.internal.utils.concurrent.ExceptionCatchingThreadFactory;
import com.gemius.sdk.internal.utils.concurrent.GroupingThreadFactory;
import com.gemius.sdk.internal.utils.concurrent.HandlerExecutor;
import com.gemius.sdk.internal.utils.concurrent.IncrementallyNamedThreadFactory;
import com.gemius.sdk.internal.utils.deviceid.GoogleAdvertisingIdResolver;
import com.gemius.sdk.internal.utils.deviceid.HuaweiAdvertisingIdResolver;
import com.gemius.sdk.internal.utils.deviceid.SdkDeviceIdResolver;
import com.gemius.sdk.internal.utils.resolver.CachingResolver;
import com.gemius.sdk.internal.utils.resolver.NopResolverCallback;
import com.gemius.sdk.internal.utils.resolver.Resolver;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.plugins.ServicePluginLoader;
import org.acra.plugins.SimplePluginLoader;
import org.acra.reporter.ErrorReporterImpl;

import java.io.IOException;
import java.net.CookieManager;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Process-wide holder of the core services shared by every Gemius module, built once by init and
 * read through get.
 */
public final class Dependencies {

    /**
     * Written only inside the synchronized init; get and isInitialized read it without a lock.
     */
    private static Dependencies INSTANCE;

    private final Context appContext;
    private final ErrorReporter errorReporter;
    private final Gson gson;
    private final CookieHelper cookieHelper;
    private final HTTPClient httpClient;
    private final Executor mainThreadExecutor;
    private final ThreadFactory threadFactory;
    private final Executor commonExecutor;
    private final Resolver<String> systemUserAgentResolver;
    private final Resolver<String> deviceIdResolver;
    private final Resolver<String> appSetIdResolver;
    private final UserWebViewUserAgentResolver userWebViewUserAgentResolver;
    private final SharedPreferences gemiusSharedPreferences;

    public static Dependencies get() {
        // With no Context here nothing can be built, so a get before init fails instead of
        // returning null.
        if (INSTANCE == null)
            throw new IllegalStateException("Dependencies not initialized; Call any public Gemius SDK method that requires a Context first.");
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    public static synchronized Dependencies init(Context context) {
        // Later calls return the first instance and ignore their Context. Only the application
        // context is kept, so an Activity passed here is not held.
        if (INSTANCE == null) {
            INSTANCE = new Dependencies(context.getApplicationContext());
            // Warms the system user agent cache early, before anything in the SDK changes a
            // WebView's user agent (see SystemUserAgentResolver).
            INSTANCE.systemUserAgentResolver.resolve(new NopResolverCallback<String>());
        }
        return INSTANCE;
    }

    private Dependencies(Context appContext) {
        this.appContext = appContext;
        // Created first, because the thread factory's uncaught-exception handler below reports
        // through it.
        errorReporter = createErrorReporter(appContext);
        // Uri values are written as plain strings by UriTypeAdapter; nullSafe writes and reads
        // JSON null for a null Uri without calling the adapter.
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(new EventAdapterFactory())
                .registerTypeAdapter(BaseEvent.class, new BaseEventDeserializer())
                .registerTypeHierarchyAdapter(Uri.class, new UriTypeAdapter().nullSafe())
                .create();
        // No persistent cookie store exists, so the legacy and hit domain stores live in memory.
        cookieHelper = new CookieHelper(new CookieManager(), new CookieManager().getCookieStore(),
                new CookieManager().getCookieStore());
        // Pushes a hit domain configured before init.
        cookieHelper.setConfig(Config.get().getCookieHelperConfig());
        // Built on the cookie helper, so every request through this client shares its cookie
        // stores.
        httpClient = new HTTPClient(cookieHelper);
        mainThreadExecutor = new HandlerExecutor();
        // Threads from this factory come from GroupingThreadFactory under the SDK name, and any
        // exception that escapes a task on them goes to errorReporter.reportFatalError.
        threadFactory = new ExceptionCatchingThreadFactory(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                errorReporter.reportFatalError(e);
            }
        }, new GroupingThreadFactory(Const.SDK_NAME));
        // Cached pools: the user agent resolvers block a common thread while the ids are resolved
        // on the id executor, so neither may be a single shared thread.
        commonExecutor = Executors.newCachedThreadPool(new IncrementallyNamedThreadFactory("GSDK.Common", threadFactory));
        // Local to the constructor: only the device id and app set id resolvers below run on it.
        Executor idExecutor = Executors.newCachedThreadPool(new IncrementallyNamedThreadFactory("GSDK.Id", threadFactory));
        // init's warm-up resolve call reaches the system resolver through this CachingResolver
        // wrapper.
        systemUserAgentResolver = new CachingResolver<>(new SimpleStorage<String>(),
                new SystemUserAgentResolver(appContext, mainThreadExecutor));
        // The outer resolver and its three id sources all share the id pool.
        deviceIdResolver = new SdkDeviceIdResolver(idExecutor,
                new GoogleAdvertisingIdResolver(appContext, idExecutor),
                new HuaweiAdvertisingIdResolver(appContext, idExecutor),
                new AndroidIdResolver(appContext, idExecutor));
        // Like the device id resolver, the app set id resolver runs its lookups on the id pool.
        appSetIdResolver = new SdkAppSetIdResolver(new AppSetIdResolver(appContext, idExecutor));
        // Takes the three resolvers above and the common pool, so it must be built after them;
        // both WebView user agent getters return this one instance.
        userWebViewUserAgentResolver = new UserWebViewUserAgentResolver(systemUserAgentResolver,
                deviceIdResolver, appSetIdResolver, commonExecutor);
        // Private preferences file named after the SDK, handed to every caller of
        // getGemiusSharedPreferences.
        gemiusSharedPreferences = appContext.getSharedPreferences(Const.SDK_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An ACRA reporter with this SDK's version collector and no report sender. ACRA needs the
     * Application; any other context (a bare test context) gets a reporter that drops errors.
     */
    @NonNull
    private static ErrorReporter createErrorReporter(Context appContext) {
        // Only a real Application gets ACRA; e.g. a plain test context takes this branch and its
        // errors are dropped.
        if (!(appContext instanceof Application)) {
            return new NullErrorReporter();
        }
        CoreConfiguration config = new CoreConfigurationBuilder()
                .withPluginLoader(new PluginLoaders(new ServicePluginLoader(),
                        new SimplePluginLoader(GemiusSdkVersionCollector.class)))
                .build();
        ErrorReporterImpl acra = new ErrorReporterImpl((Application) appContext, config, true, true, false);
        return new AcraErrorReporter(acra);
    }

    public Context getAppContext() {
        return appContext;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public Gson getGson() {
        return gson;
    }

    public HTTPClient getHttpClient() {
        return httpClient;
    }

    public CookieHelper getCookieHelper() {
        return cookieHelper;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    public ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    public Executor getCommonExecutor() {
        return commonExecutor;
    }

    public Resolver<String> getSystemUserAgentResolver() {
        return systemUserAgentResolver;
    }

    public Resolver<String> getDeviceIdResolver() {
        return deviceIdResolver;
    }

    public Resolver<String> getAppSetIdResolver() {
        return appSetIdResolver;
    }

    /**
     * Returns the same object as getLegacyUserWebViewUserAgentResolver, typed only as a Resolver.
     */
    public Resolver<String> getUserWebViewUserAgentResolver() {
        return userWebViewUserAgentResolver;
    }

    public UserWebViewUserAgentResolver getLegacyUserWebViewUserAgentResolver() {
        return userWebViewUserAgentResolver;
    }

    public SharedPreferences getGemiusSharedPreferences() {
        return gemiusSharedPreferences;
    }

    /**
     * Stores a Uri as its string form, so stored events and a saved Player read back.
     */
    private static final class UriTypeAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            // Writes the Uri's full string form; a null Uri never reaches here because the adapter
            // is registered through nullSafe().
            out.value(value.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            // Uri.parse does not validate its input, so any stored string reads back as a Uri
            // without an exception.
            return Uri.parse(in.nextString());
        }
    }
}
