/*
 * Builds the audience-side objects once per process on top of the core Dependencies and hands them
 * out. It creates one user-agent resolver shared by two event managers: an AudienceEventManager
 * and a NetpanelEventManager. Each manager keeps its own event queue in the audience
 * SharedPreferences, as a string set of Gson-serialized EnqueuedEvents wrapped in a
 * SortingStorage. init must run with a Context before get is used, and get throws until it has.
 * init builds everything and then starts only the audience manager.
 */
package com.gemius.sdk.audience.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;

import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.NetpanelConfig;
import com.gemius.sdk.audience.internal.communication.AudienceUserAgentResolver;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.storage.GsonSerializingSetStorage;
import com.gemius.sdk.internal.storage.GsonSerializingStorage;
import com.gemius.sdk.internal.storage.SharedPreferencesStringSetStorage;
import com.gemius.sdk.internal.storage.SharedPreferencesStringStorage;
import com.gemius.sdk.internal.storage.SortingStorage;
import com.gemius.sdk.internal.storage.Storage;
import com.gemius.sdk.internal.utils.network.LegacyNetworkInfoProvider;
import com.gemius.sdk.internal.utils.network.NetworkCallbackNetworkInfoProvider;
import com.gemius.sdk.internal.utils.network.NetworkInfoProvider;
import com.gemius.sdk.internal.utils.resolver.Resolver;
import com.google.gson.Gson;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;

public final class AudienceDependencies {

    /**
     * Null until init runs; after that it is never replaced.
     */
    private static AudienceDependencies INSTANCE;

    /**
     * Never creates the instance itself, because building it needs a Context; any call before init
     * throws IllegalStateException.
     */
    public static AudienceDependencies get() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Audience Dependencies not initialized; Call any public Gemius Audience SDK method " +
                    "that requires a Context first.");
        }
        return INSTANCE;
    }

    /**
     * Synchronized so that concurrent first calls build just one instance. Later calls ignore
     * their context and return the existing instance. The application context is kept, not the
     * caller's, so the singleton does not hold on to an Activity.
     */
    public synchronized static AudienceDependencies init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AudienceDependencies(context.getApplicationContext());
            // INSTANCE is assigned before start, so any get or init reached while starting returns
            // this instance instead of throwing or building a second one.
            INSTANCE.start();
        }
        return INSTANCE;
    }

    /**
     * Each queue has its own preference key, so the audience and netpanel managers never overwrite
     * each other's stored events; the audience manager state is kept under a third key.
     */
    private final static String KEY_EVENT_QUEUE = "pref_unsent_tracking_list";
    private final static String KEY_EVENT_MANAGER_STATE = "pref_audience_event_manager_state";
    private final static String KEY_NETPANEL_EVENT_QUEUE = "netpanel_event_queue";

    private final Dependencies dependencies;
    private final SharedPreferences audienceSharedPreferences;
    private final AudienceEventManager audienceEventManager;
    private final NetpanelEventManager netpanelEventManager;
    private final Resolver<String> userAgentResolver;

    private AudienceDependencies(@NonNull Context context) {
        // Must come first: the Gson, HTTP client, executors, thread factory and resolvers used
        // below all come from the core dependencies.
        this.dependencies = Dependencies.init(context);
        this.audienceSharedPreferences = UtilsAudience.getAudiencePreferences(context);
        Gson gson = dependencies.getGson();
        HTTPClient httpClient = dependencies.getHttpClient();

        // This single resolver is passed to both managers, so both send the same User-Agent value.
        this.userAgentResolver = new AudienceUserAgentResolver(dependencies.getSystemUserAgentResolver(),
                dependencies.getDeviceIdResolver(), dependencies.getAppSetIdResolver(),
                dependencies.getCommonExecutor());

        // createNetworkInfoProvider is called once for each manager, so the two managers never
        // share a provider instance.
        this.audienceEventManager = createAudienceEventManager(context, httpClient, gson,
                audienceSharedPreferences, AudienceConfig.getSingleton(), userAgentResolver,
                createNetworkInfoProvider(), dependencies.getThreadFactory(),
                dependencies.getErrorReporter(), dependencies.getMainThreadExecutor());

        this.netpanelEventManager = createNetpanelEventManager(context, httpClient, gson,
                audienceSharedPreferences, userAgentResolver, createNetworkInfoProvider(),
                dependencies.getThreadFactory(), dependencies.getMainThreadExecutor());
    }

    /**
     * Android N (API 24) and later get the callback-based provider; older versions fall back to
     * the legacy provider.
     */
    private NetworkInfoProvider createNetworkInfoProvider() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NetworkCallbackNetworkInfoProvider();
        } else {
            return new LegacyNetworkInfoProvider();
        }
    }

    public Resolver<String> getUserAgentResolver() {
        return userAgentResolver;
    }

    @NonNull
    private AudienceEventManager createAudienceEventManager(Context context, HTTPClient httpClient, Gson gson,
                                                            SharedPreferences sharedPreferences,
                                                            AudienceConfig audienceConfig,
                                                            Resolver<String> userAgentResolver,
                                                            NetworkInfoProvider networkInfoProvider,
                                                            ThreadFactory threadFactory,
                                                            ErrorReporter errorReporter,
                                                            Executor mainThreadExecutor) {
        // The whole state object is stored as one Gson JSON string under KEY_EVENT_MANAGER_STATE.
        Storage<AudienceEventManager.State> stateStorage = new GsonSerializingStorage<>(gson, AudienceEventManager.State.class,
                new SharedPreferencesStringStorage(sharedPreferences, KEY_EVENT_MANAGER_STATE));
        Storage<List<EnqueuedEvent>> eventQueueStorage = getEventQueueStorage(gson, sharedPreferences, KEY_EVENT_QUEUE);
        return new AudienceEventManager(context, audienceConfig, httpClient, userAgentResolver,
                eventQueueStorage, stateStorage, networkInfoProvider,
                threadFactory, errorReporter, mainThreadExecutor);
    }

    @NonNull
    private NetpanelEventManager createNetpanelEventManager(Context context, HTTPClient httpClient,
                                                            Gson gson, SharedPreferences sharedPreferences,
                                                            Resolver<String> userAgentResolver,
                                                            NetworkInfoProvider networkInfoProvider,
                                                            ThreadFactory threadFactory,
                                                            Executor mainThreadExecutor) {
        Storage<List<EnqueuedEvent>> eventQueueStorage = getEventQueueStorage(gson, sharedPreferences, KEY_NETPANEL_EVENT_QUEUE);
        return new NetpanelEventManager(context, httpClient, NetpanelConfig.getSingleton(),
                userAgentResolver, eventQueueStorage, networkInfoProvider,
                threadFactory, mainThreadExecutor);
    }

    /**
     * Binds the string-set storage to one preference key, then delegates to the overload below.
     */
    @NonNull
    private static SortingStorage<EnqueuedEvent> getEventQueueStorage(Gson gson,
                                                                      SharedPreferences sharedPreferences,
                                                                      String key) {
        return getEventQueueStorage(gson, new SharedPreferencesStringSetStorage(sharedPreferences, key));
    }

    /**
     * Package-visible so any Storage<Set<String>> can be supplied. Each event becomes one Gson
     * string in the set. The result is wrapped in SortingStorage with EnqueuedEvent.Comparator,
     * since a string set keeps no order of its own.
     */
    @NonNull
    static SortingStorage<EnqueuedEvent> getEventQueueStorage(Gson gson, Storage<Set<String>> stringSetStorage) {

        return new SortingStorage<>(new EnqueuedEvent.Comparator(),
                new GsonSerializingSetStorage<>(gson, EnqueuedEvent.class, stringSetStorage));
    }

    public Dependencies getCoreDependencies() {
        return dependencies;
    }

    public SharedPreferences getAudienceSharedPreferences() {
        return audienceSharedPreferences;
    }

    public AudienceEventManager getAudienceEventManager() {
        return audienceEventManager;
    }

    public NetpanelEventManager getNetpanelEventManager() {
        return netpanelEventManager;
    }

    /**
     * Only the audience manager is started here; the netpanel manager is built but not started by
     * this class.
     */
    private void start() {
        audienceEventManager.start();
    }
}
