/*
 * Builds the User-Agent for Audience and Netpanel hits from three resolvers: the system user
 * agent, the device id and the app set id. resolve does the work on the executor and calls back
 * from there. If interrupted, it falls back to the SDK's own segments only. get does the same work
 * but blocks the calling thread. Parts that are missing are left out, so the value gets shorter
 * rather than holding empty segments.
 */
package com.gemius.sdk.audience.internal.communication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.communication.useragent.UserAgentUtils;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.CollectionUtils;
import com.gemius.sdk.internal.utils.resolver.Resolver;
import com.gemius.sdk.internal.utils.resolver.SimpleResolverCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Resolves the User-Agent header value of Audience and Netpanel hits: (app info, if set) + (SDK
 * version segment) + (system user agent without its first segment, if resolved) + (DeviceUID and
 * VendorUID segments, when the ids are known). The result is never null.
 */
public final class AudienceUserAgentResolver implements Resolver<String> {

    private static final String TAG = "AudienceUserAgent";

    private final Resolver<String> systemUserAgentResolver;
    private final Resolver<String> deviceIdResolver;
    private final Resolver<String> appSetIdResolver;

    private final Executor executor;

    public AudienceUserAgentResolver(Resolver<String> systemUserAgentResolver,
                                     Resolver<String> deviceIdResolver,
                                     Resolver<String> appSetIdResolver,
                                     Executor executor) {
        this.systemUserAgentResolver = systemUserAgentResolver;
        this.deviceIdResolver = deviceIdResolver;
        this.appSetIdResolver = appSetIdResolver;
        this.executor = executor;
    }

    /**
     * Starts the three resolvers on the executor before awaiting any, so their work overlaps.
     */
    @Override
    public void resolve(final Callback<String> callback) {
        // All waiting happens on the executor, so resolve returns at once and the callback is
        // invoked on an executor thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SimpleResolverCallback<String> systemUserAgent = new SimpleResolverCallback<>();
                systemUserAgentResolver.resolve(systemUserAgent);
                SimpleResolverCallback<String> deviceId = new SimpleResolverCallback<>();
                deviceIdResolver.resolve(deviceId);
                SimpleResolverCallback<String> appSetId = new SimpleResolverCallback<>();
                appSetIdResolver.resolve(appSetId);
                try {
                    // Awaits the system agent, then the device id, then the app set id; since all
                    // three were started above, the total wait is about the slowest one, not their
                    // sum.
                    callback.onResolved(buildUserAgent(systemUserAgent.awaitValue(),
                            deviceId.awaitValue(), appSetId.awaitValue()));
                } catch (InterruptedException e) {
                    UserLog.w(TAG, "Interrupted User Agent resolution", e);
                    // An interrupt drops all three parts, even those already resolved, leaving
                    // only the app info and SDK version segments.
                    callback.onResolved(buildUserAgent(null, null, null));
                }
            }
        });
    }

    /**
     * Blocks until all parts are resolved; called on the send threads.
     */
    @Override
    @NonNull
    public String get() {
        return buildUserAgent(systemUserAgentResolver.get(), deviceIdResolver.get(), appSetIdResolver.get());
    }

    @NonNull
    private String buildUserAgent(@Nullable String systemUserAgent, @Nullable String deviceId, @Nullable String appSetId) {
        // Capacity 5 is the most segments that can be added: app info, SDK version, system agent,
        // device id and app set id.
        List<String> segments = new ArrayList<>(5);
        String appInfo = UserAgentUtils.getAppInfoUserAgentSegment();
        if (appInfo != null) {
            segments.add(appInfo);
        }
        segments.add(UserAgentUtils.getSdkVersionUserAgentSegment());
        if (systemUserAgent != null) {
            segments.add(UserAgentUtils.removeFirstSegmentIfPossible(systemUserAgent));
        }
        if (deviceId != null) {
            segments.add(UserAgentUtils.getDeviceUIDSegment(deviceId));
        }
        if (appSetId != null) {
            segments.add(UserAgentUtils.getVendorUIDSegment(appSetId));
        }
        // Segments are joined with single spaces; e.g. with no app info and neither id known, the
        // result is the SDK segment, a space, and the trimmed system agent.
        return CollectionUtils.joinToString(segments, ' ');
    }
}
