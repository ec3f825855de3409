package com.gemius.sdk.internal.communication.useragent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.CollectionUtils;
import com.gemius.sdk.internal.utils.resolver.Resolver;
import com.gemius.sdk.internal.utils.resolver.SimpleResolverCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A resolver of user agent based on android {@link android.webkit.WebView WebView} user agent without any custom modifications made by the Gemius SDK.<br/>
 * It must be instantiated on the main thread or early, before any possible modifications made by the Gemius SDK happen.<br/>
 */

public final class UserWebViewUserAgentResolver implements Resolver<String> {

    private static final String TAG = "WebViewUserAgent";

    private final Resolver<String> systemUserAgentResolver;
    private final Resolver<String> deviceIdResolver;
    private final Resolver<String> appSetIdResolver;

    private final Executor executor;

    private static final String BASE_USER_AGENT = "EmbeddedBrowser";

    public UserWebViewUserAgentResolver(Resolver<String> systemUserAgentResolver,
                                        Resolver<String> deviceIdResolver,
                                        Resolver<String> appSetIdResolver,
                                        Executor executor) {
        this.systemUserAgentResolver = systemUserAgentResolver;
        this.deviceIdResolver = deviceIdResolver;
        this.appSetIdResolver = appSetIdResolver;
        this.executor = executor;
    }

    /**
     * Resolves application standard user agent based on {@link android.webkit.WebView WebView} user agent without any custom modifications made by the Gemius SDK.<br/>
     * Can be called from any thread.<br/>
     *
     * @param callback receives the application standard user agent.
     */
    @Override
    public void resolve(final Callback<String> callback) {
        // All three resolvers start before any await, so their work can overlap instead of running
        // one after another.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SimpleResolverCallback<String> systemUserAgentResolverCallback = new SimpleResolverCallback<>();
                systemUserAgentResolver.resolve(systemUserAgentResolverCallback);

                SimpleResolverCallback<String> deviceIdResolverCallback = new SimpleResolverCallback<>();
                deviceIdResolver.resolve(deviceIdResolverCallback);

                SimpleResolverCallback<String> appSetIdResolverCallback = new SimpleResolverCallback<>();
                appSetIdResolver.resolve(appSetIdResolverCallback);

                // The callbacks must be created and handed over before awaiting, or a synchronous
                // resolver would report to nobody.
                try {
                    String systemUserAgent = systemUserAgentResolverCallback.awaitValue();
                    String deviceId = deviceIdResolverCallback.awaitValue();
                    String appSetId = appSetIdResolverCallback.awaitValue();

                    callback.onResolved(buildUserAgent(systemUserAgent, deviceId, appSetId));
                } catch (InterruptedException e) {
                    UserLog.w(TAG, "Interrupted User Agent resolution", e);
                    // On interruption a user agent is still delivered, containing only the app
                    // info and base segments.
                    callback.onResolved(buildUserAgent(null, null, null));
                }
            }
        });
    }

    /**
     * Synchronous version of resolve. It blocks until all parts are resolved.
     *
     * @return application standard user agent.
     */
    @Override
    public String get() {
        // Each get may block, for example the system resolver waits on the main thread; calling
        // this from the main thread avoids that hop only for that resolver.
        return buildUserAgent(systemUserAgentResolver.get(), deviceIdResolver.get(), appSetIdResolver.get());
    }

    /**
     * @return WebView User-Agent compatible with legacy implementation.
     */
    @Deprecated
    public String legacyGet() {
        return buildUserAgent(systemUserAgentResolver.get(), null, null);
    }

    @NonNull
    private String buildUserAgent(@Nullable String systemUserAgent, @Nullable String deviceId, @Nullable String appSetId) {
        // Order is fixed: system prefix, app info, base name, system remainder, device ID, vendor
        // ID. Example: "Mozilla/5.0 (Linux)" with no IDs and no app info gives "Mozilla/5.0
        // EmbeddedBrowser (Linux)".
        List<String> segments = new ArrayList<>(6);
        if (systemUserAgent != null) {
            String first = UserAgentUtils.getFirstSegment(systemUserAgent);
            if (first != null) {
                segments.add(first);
            }
        }
        String appInfo = UserAgentUtils.getAppInfoUserAgentSegment();
        if (appInfo != null) {
            segments.add(appInfo);
        }
        segments.add(BASE_USER_AGENT);
        // When the system agent has no "(", the whole string is appended here while no prefix was
        // added above.
        if (systemUserAgent != null) {
            segments.add(UserAgentUtils.removeFirstSegmentIfPossible(systemUserAgent));
        }
        if (deviceId != null) {
            segments.add(UserAgentUtils.getDeviceUIDSegment(deviceId));
        }
        if (appSetId != null) {
            segments.add(UserAgentUtils.getVendorUIDSegment(appSetId));
        }
        return CollectionUtils.joinToString(segments, ' ');
    }
}
