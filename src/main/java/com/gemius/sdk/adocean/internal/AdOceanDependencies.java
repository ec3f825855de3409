/*
 * Builds and keeps one shared set of AdOcean collaborators for the process: the core Dependencies,
 * a user-agent resolver layered on the system one, an HTTP ad resolver and a tracker service, all
 * created from the application context. init must run before get, which throws
 * IllegalStateException while no instance exists.
 */
package com.gemius.sdk.adocean.internal;

import android.content.Context;

import com.gemius.sdk.adocean.internal.communication.TrackerService;
import com.gemius.sdk.adocean.internal.communication.adresolver.AdResolver;
import com.gemius.sdk.adocean.internal.communication.adresolver.HttpAdResolver;
import com.gemius.sdk.adocean.internal.communication.http.AdOceanUserAgentResolver;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.utils.resolver.Resolver;

public final class AdOceanDependencies {

    private final Dependencies dependencies;

    private final Resolver<String> userAgentResolver;

    private final AdResolver adResolver;

    private final TrackerService trackerService;

    private static AdOceanDependencies INSTANCE;

    /**
     * Does not create the instance, so callers that run before init get an exception instead of
     * null.
     */
    public static AdOceanDependencies get() {
        if (INSTANCE == null)
            throw new IllegalStateException("Audience Dependencies not initialized; Call any public Gemius Audience SDK method that requires a Context first.");
        return INSTANCE;
    }

    /**
     * Synchronized so that racing first calls build one instance; once it is set, later contexts
     * are ignored and the same instance is returned.
     */
    public static synchronized AdOceanDependencies init(Context context) {
        if (INSTANCE == null)
            INSTANCE = new AdOceanDependencies(context.getApplicationContext());
        return INSTANCE;
    }

    private AdOceanDependencies(Context context) {
        final Context appContext = context.getApplicationContext();
        dependencies = Dependencies.init(appContext);
        // Order matters: the ad resolver built next takes this user-agent resolver, and both draw
        // on the core dependencies initialized just above.
        userAgentResolver = new AdOceanUserAgentResolver(dependencies.getSystemUserAgentResolver());
        adResolver = new HttpAdResolver(appContext, dependencies.getHttpClient(), userAgentResolver);
        trackerService = new TrackerService(appContext, dependencies.getThreadFactory(), dependencies.getErrorReporter());
    }

    public Dependencies getCoreDependencies() {
        return dependencies;
    }

    public Resolver<String> getUserAgentResolver() {
        return userAgentResolver;
    }

    public AdResolver getAdResolver() {
        return adResolver;
    }

    public TrackerService getTrackerService() {
        return trackerService;
    }
}
