package com.gemius.sdk.adocean.internal.communication.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.internal.communication.useragent.UserAgentUtils;
import com.gemius.sdk.internal.utils.CollectionUtils;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves an Ad Ocean User-Agent header value based on provided delegate {@link Resolver}.
 * If a delegate {@link Resolver} can't resolve User-Agent, directly or asynchronously then
 * it will be resolved to: (app info segment, if available) + (SDK version specific segment)
 * If the delegate {@link Resolver} can resolve the User-Agent header value,
 * then this value will be extended.
 */
public final class AdOceanUserAgentResolver implements Resolver<String> {

    private static final String TAG = "AdOceanUserAgent";

    private final Resolver<String> systemUserAgentResolver;

    public AdOceanUserAgentResolver(final Resolver<String> systemUserAgentResolver) {
        this.systemUserAgentResolver = systemUserAgentResolver;
    }

    /**
     * Asynchronous form; the delegate's result, possibly null, is always extended before reaching
     * the callback.
     */
    @Override
    public void resolve(final Callback<String> callback) {
        systemUserAgentResolver.resolve(new Callback<String>() {
            @Override
            public void onResolved(final String userAgent) {
                callback.onResolved(buildUserAgent(userAgent));
            }
        });
    }

    @Override
    public String get() {
        return buildUserAgent(systemUserAgentResolver.get());
    }

    /**
     * Joins segments with single spaces in the order app info, SDK version, system agent. The SDK
     * segment is always present, so the result is never empty even when the other two are missing.
     */
    @NonNull
    private String buildUserAgent(@Nullable final String systemUserAgent) {
        final List<String> segments = new ArrayList<>(3);

        final String appInfoSegment = UserAgentUtils.getAppInfoUserAgentSegment();
        if (appInfoSegment != null) {
            segments.add(appInfoSegment);
        }

        final String sdkVersionSegment = UserAgentUtils.getSdkVersionUserAgentSegment();
        segments.add(sdkVersionSegment);

        if (systemUserAgent != null) {
            // The system agent goes in through removeFirstSegmentIfPossible rather than in full.
            segments.add(UserAgentUtils.removeFirstSegmentIfPossible(systemUserAgent));
        }

        return CollectionUtils.joinToString(segments, ' ');
    }

}
