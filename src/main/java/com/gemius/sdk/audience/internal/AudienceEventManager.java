/*
 * Queues audience events, persists them together with the manager state, and sends them in batches
 * as multi-hit GET URLs on a single background thread. Four things lead to sendBuffer:
 * addEventToQueue, the flush timer, the network coming back and leaving the low-battery state.
 * sendBuffer lets one send run at a time through isRequesting. doSendBuffer then builds each batch
 * from the queue head under the object lock and sends it outside the lock, retrying with backoff
 * while the network is up. The constructor loads stored state and events, and start must follow to
 * apply config, restore the battery state and begin watching the network. In power-saving mode a
 * low battery holds sending back, and a battery hit is sent on entering and on leaving that state.
 */
package com.gemius.sdk.audience.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.storage.Storage;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.concurrent.NamedThreadFactory;
import com.gemius.sdk.internal.utils.network.NetworkChangeListener;
import com.gemius.sdk.internal.utils.network.NetworkInfoProvider;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AudienceEventManager {


    private static final String LOG_TAG = "AudienceEventManager";

    /**
     * Retry delays are in seconds: they start at 5 and grow with random backoff, capped at one
     * hour.
     */
    private static final int DEFAULT_RETRY_DELAY = 5;     // in sec
    private static final int MAX_RETRY_DELAY = 60 * 60;   // in sec
    /**
     * Used when building a batch. An event is left out of the batch if appending it makes the URL
     * longer than this, unless it is the first event.
     */
    private static final int MAX_AUDIENCE_URL_LENGTH = 8000;
    /**
     * Battery fraction from 0 to 1; a level at or below it counts as low.
     */
    private static final float LOW_BATTERY_LEVEL = 0.2f;
    /**
     * A hit waiting longer than this many seconds gets its creation time sent as explicit
     * timestamp parameters.
     */
    private static final int TREAT_HIT_AS_BUFFERED_AFTER = 5; //seconds
    private static final String KEY_TIMESTAMP_SECONDS = "_ts";
    private static final String KEY_TIMESTAMP_MILLIS = "_mts";
    private static final String KEY_BATTERY_STATE = "_et";

    private static final String BATTERY_STATE_ON = "battery_on";
    private static final String BATTERY_STATE_OFF = "battery_off";

    private final Context context;
    private final AudienceConfig audienceConfig;
    private final HTTPClient httpClient;
    private final Resolver<String> userAgentResolver;
    private final Storage<List<EnqueuedEvent>> eventQueueStorage;
    private final Storage<State> stateStorage;
    private final NetworkInfoProvider networkInfoProvider;
    private final ErrorReporter errorReporter;
    private final Executor sendExecutor;
    private final Executor mainThreadExecutor;

    private final Random random = new Random();
    /**
     * New events go to the tail. Overflow discards, expired events and batch building all start at
     * the head. storeData mirrors the queue to eventQueueStorage.
     */
    private final Queue<EnqueuedEvent> eventsQueue = new LinkedList<>();

    /**
     * Replaced by the stored state when storage holds one; the default has the battery flag off
     * and lastSendTS at 0.
     */
    private AudienceEventManager.State state = new AudienceEventManager.State();
    private boolean powerSavingMode;
    /**
     * Volatile because the main-thread executor writes it, while the send thread reads it inside
     * the retry loop of sendHit.
     */
    private volatile boolean isNetworkAvailable;

    /**
     * Null means no interval has been set yet. setFlushInterval compares against it so that the
     * timer is not rebuilt for an unchanged value.
     */
    private Integer flushInterval = null;    // in sec, null if not set
    private Timer flushTimer;

    // prevent parallel send calls
    private volatile boolean isRequesting = false;

    /**
     * Registered only while in the low-battery state. On each battery change it leaves that state
     * once the level rises above 0.2 or reads as unknown (negative).
     */
    private final BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isBatteryLow(context)) {
                exitBatteryLowLevelState(context);
            }
        }
    };

    /**
     * The send executor has a single thread, so batches never go out in parallel. loadData runs
     * here, so the stored queue and state are in place before start.
     */
    public AudienceEventManager(Context context, AudienceConfig audienceConfig, HTTPClient httpClient,
                                Resolver<String> userAgentResolver,
                                Storage<List<EnqueuedEvent>> eventQueueStorage,
                                Storage<State> stateStorage, NetworkInfoProvider networkInfoProvider,
                                ThreadFactory threadFactory, ErrorReporter errorReporter,
                                Executor mainThreadExecutor) {
        this.context = context;
        this.audienceConfig = audienceConfig;
        this.httpClient = httpClient;
        this.userAgentResolver = userAgentResolver;
        this.eventQueueStorage = eventQueueStorage;
        this.stateStorage = stateStorage;
        this.networkInfoProvider = networkInfoProvider;
        this.errorReporter = errorReporter;
        this.sendExecutor = Executors.newSingleThreadExecutor(
                new NamedThreadFactory("GemiusSDK.EventSend", threadFactory));
        this.mainThreadExecutor = mainThreadExecutor;
        loadData();
    }

    /**
     * Goes through AudienceDependencies.init, so it returns the shared instance and builds and
     * starts it on first use.
     */
    public synchronized static AudienceEventManager getSingleton(Context applicationContext) {

        return AudienceDependencies.init(applicationContext).getAudienceEventManager();
    }

    /**
     * powerSavingMode starts as false, so passing false from config changes nothing and does not
     * touch a restored battery state.
     */
    public void start() {
        setPowerSavingMode(audienceConfig.getPowerSavingMode());
        setFlushInterval(audienceConfig.getBufferFlushInterval());

        //restore battery state
        if (state.lowBatteryState) {
            // A stored low-battery state is kept only if the battery is still low and power saving
            // is on. The receiver is registered again because a registration does not outlive the
            // process. Otherwise the state is left, which also queues the "battery_off" hit.
            if (isBatteryLow(context) && audienceConfig.getPowerSavingMode()) {
                registerBatteryLevelReceiver(context, true);
            } else {
                exitBatteryLowLevelState(context);
            }
        }

        // The current network status is read before the listener is attached, because sendHit and
        // doSendBuffer rely on this flag.
        isNetworkAvailable = Utils.isNetworkAvailable(context);
        observeNetworkChanges(context);

        //resend if there are some events
        sendBufferIfNeeded(context);
    }

    /**
     * Enqueues an event, sends event buffer if needed.
     *
     * @param audienceEvent Event to send
     */
    public synchronized void addEventToQueue(@NonNull AudienceEvent audienceEvent) {
        // Below KitKat, events are dropped without being queued.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            return; // do nothing
        }
        // discard first item in buffer if the buffer is full
        while (isBufferFull()) {
            UserLog.d("Discarded Audience event - buffer is full");
            // Removes the oldest events until one slot is free. For example, with a buffer size of
            // 50 and 50 events queued, exactly one event is discarded.
            eventsQueue.remove();
        }

        EnqueuedEvent en = new EnqueuedEvent(audienceEvent);
        eventsQueue.add(en);
        // Persisted at once, so the event survives the process ending before it is sent.
        storeData();
        SDKLog.d(LOG_TAG, " - Added audience event. Queue count: " + eventsQueue.size());

        // send the hit now, if it's "high priority" (or buffered mode is disabled)
        if (shouldSendBufferForHit(audienceEvent)) {
            // The send is not forced, so a low battery in power-saving mode can still hold it
            // back.
            sendBuffer(context, false);
        }
    }

    /**
     * Seconds since the epoch of the last successful batch send, or 0 if nothing has been sent or
     * stored.
     */
    public long lastSendTS() {
        return state.lastSendTS;
    }

    /**
     * Loads data from storage
     */
    private void loadData() {
        // State and events are loaded separately, so a failure in one does not lose the other.
        // Load failures are only logged, while store failures are also reported.
        try {
            loadState();
        } catch (Exception e) {
            SDKLog.e("Failed to load Audience state from storage. Some data may be lost.", e);
        }

        try {
            loadEvents();
        } catch (Exception e) {
            SDKLog.e("Failed to load Audience events from storage. Some data may be lost.", e);
        }
    }

    /**
     * Loads {@link EnqueuedEvent}s from storage.
     */
    public void loadEvents() {
        // Appends to whatever is already queued without clearing it, so a second call would queue
        // the stored events twice.
        List<EnqueuedEvent> loadedEvents = eventQueueStorage.read();
        if (loadedEvents != null) {
            eventsQueue.addAll(loadedEvents);
        }
    }

    /**
     * Loads {@link State} from storage
     */
    public void loadState() {
        // A null read means nothing is stored, and the default state is kept.
        State loadedState = stateStorage.read();

        if (loadedState != null) {
            this.state = loadedState;
        }
    }

    /**
     * Saves data to storage
     */
    public void storeData() {
        // The two writes are independent, so a failing state write does not stop the queue from
        // being saved.
        try {
            storeState();
        } catch (Exception e) {
            SDKLog.e("Failed to store Audience state to storage. Some data may be lost.", e);
            errorReporter.reportNonFatalError(e);
        }

        try {
            storeEvents();
        } catch (Exception e) {
            SDKLog.e("Failed to store Audience event queue to storage. Some data may be lost.", e);
            errorReporter.reportNonFatalError(e);
        }
    }

    /**
     * Saves {@link State} to storage
     */
    public void storeState() {
        stateStorage.write(state);
    }

    /**
     * Saves {@link EnqueuedEvent}s to storage
     */
    public void storeEvents() {
        // A snapshot copy of the queue is written, not the live queue.
        eventQueueStorage.write(new ArrayList<>(eventsQueue));
    }


    /**
     * Sends hits buffer to hitCollector on the send executor.
     */
    public void sendBuffer(final Context context, final boolean force) {
        // A call made while a send is queued or running returns at once. The running loop in
        // doSendBuffer re-reads the queue on every pass, so it still picks up events added in the
        // meantime.
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doSendBuffer(context, force);
                } catch (OutOfMemoryError ex){
                    SDKLog.w("OutOfMemoryError " + ex.toString());
                } catch (Throwable t){
                    SDKLog.w("Exception " + t.toString());
                    sendBuffer(context, force);
                } finally {
                    // Clears the flag on every exit path, including the returns for a lost network
                    // or a battery hold, so a later call can start a new send.
                    isRequesting = false;
                }
            }
        });
    }

    /**
     * Set and activate automatic buffer flush timer.
     * If there is already a timer active, it is stopped and discarded.
     *
     * @param sec If >0, this is the period in seconds, in which buffered hits are flushed.
     */
    public void setFlushInterval(Integer sec) {
        // An unchanged interval keeps the running timer, so its schedule is not reset.
        if (flushInterval != null && flushInterval.equals(sec)) {
            return;
        }

        // A null or non-positive value cancels any timer and starts none.
        flushInterval = sec;
        // new interval, cancel old flush timer
        if (flushTimer != null) {
            flushTimer.cancel();
            flushTimer.purge();
            flushTimer = null;
        }
        //re-init with new timer interval
        if (sec != null && sec > 0) {
            // A daemon timer, so it does not keep the process's JVM alive by itself.
            flushTimer = new Timer("Audience flush timer", true);
            // The first flush comes one full interval after scheduling. For example, 30 runs
            // sendBuffer every 30000 ms at a fixed rate.
            flushTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    sendBuffer(context, false);
                }
            }, sec * 1000, sec * 1000);
        }
    }

    public void setPowerSavingMode(boolean active) {
        // No change means no effect. Turning power saving off leaves any low-battery state, which
        // releases held events.
        if (powerSavingMode == active) {
            return;
        }
        powerSavingMode = active;
        if (!powerSavingMode) {
            exitBatteryLowLevelState(context);
        }
    }

    /**
     * Register / unregister {@link #batteryLevelReceiver}
     * @param register pass {@code true} to register, {@code false} otherwise
     */
    void registerBatteryLevelReceiver(Context context, boolean register) {
        // With a null context, nothing is registered or unregistered.
        if (context == null) {
            return;
        }
        // Exceptions are ignored, for example Android's IllegalArgumentException when
        // unregistering a receiver that is not registered.
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if (register) {
                context.registerReceiver(batteryLevelReceiver, intentFilter);
            } else {
                context.unregisterReceiver(batteryLevelReceiver);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds a DATA event sent to the host and script recorded on entering the low-battery state.
     * It carries the current timestamp and an _et value of battery_on or battery_off.
     */
    private void addBatteryHit(Context context, boolean lowLevel) {
        long timestamp = System.currentTimeMillis();
        AudienceEvent ev = new AudienceEvent(context);

        ev.setHitCollectorHost(state.batteryHitHitcollectorHost);
        ev.setScriptIdentifier(state.batteryHitScriptIdentifier);
        ev.setEventType(BaseEvent.EventType.DATA);
        addTimestampExtraParameter(ev, timestamp);
        ev.addExtraParameter(KEY_BATTERY_STATE, lowLevel ? BATTERY_STATE_ON : BATTERY_STATE_OFF);

        ev.sendEvent();
    }

    /**
     * Update the timestamp of the hit if it's older than 5 seconds to account for when the hit was actually created, not when the hit was sent.
     */
    private void updateEventTimestamp(EnqueuedEvent hit) {
        // Whole seconds by integer division. For example, 5900 ms gives 5, which is not over 5, so
        // no stamp is added; 6000 ms gives 6, so the event is stamped.
        if ((System.currentTimeMillis() - hit.createdTime) / 1000 > TREAT_HIT_AS_BUFFERED_AFTER) {
            addTimestampExtraParameter(hit.event, hit.createdTime);
        }
    }


    private void addTimestampExtraParameter(BaseEvent ev, long timestamp) {
        // The same instant in seconds and in milliseconds; for example, 12345678 ms gives "12345"
        // and "12345678".
        ev.addExtraParameter(KEY_TIMESTAMP_SECONDS, String.valueOf(timestamp /1000));
        ev.addExtraParameter(KEY_TIMESTAMP_MILLIS, String.valueOf(timestamp));

    }

    // backoff delay algorithm
    private int getNextBackoffDelay(int previousBackoffDelay) {
        // Adds a random amount from 0 to twice the previous delay, so the result lies between prev
        // and 3×prev; from 5 it is 5 to 15. The caller applies the one-hour cap.
        return previousBackoffDelay + random.nextInt(previousBackoffDelay * 2 + 1);
    }

    private void doSendBuffer(Context context, boolean forceSend) {

        // Each pass sends one batch. The loop ends only by returning, when the queue is empty or
        // fully expired, the network is down, or the battery holds sending.
        while (true) {
            Uri.Builder multiHitUrlBuilder = null;
            Uri multiHitUrl = Uri.EMPTY;
            List<EnqueuedEvent> eventsInBatch = new ArrayList<>();

            // The lock is held only while choosing and building the batch, never during the HTTP
            // request, so addEventToQueue is not blocked by a slow send.
            synchronized (this) {

                SDKLog.d("Remaining Audience events: " + eventsQueue.size());

                if (eventsQueue.isEmpty()) {
                    // Cleared under the lock, so an event added from now on starts a new send.
                    isRequesting = false;
                    return;
                }

                // Events stay queued. The network listener starts a new send once connectivity
                // returns.
                if (!isNetworkAvailable) {
                    return;
                }

                // Expired events are removed from the head first, so the first event of the batch
                // is the oldest one still valid.
                EnqueuedEvent firstEventInBuffer = getNextEvent();
                if (firstEventInBuffer == null) {
                    // Every event had expired: the queue is empty, as above.
                    isRequesting = false;
                    return;
                }

                // When this returns true, the remaining events stay queued until the battery state
                // changes.
                if (refreshBatteryState(context, forceSend, firstEventInBuffer)) {
                    return;
                }

                //use hit collector from first hit in buffered list
                String hitCollectorHost = firstEventInBuffer.event.getHitCollectorHost();

                // The base URL and common parameters come from the first event and serve the whole
                // batch.
                Uri baseUrl = firstEventInBuffer.event.getBaseHitUri();

                multiHitUrlBuilder = baseUrl.buildUpon();

                // add common parameters
                UtilsAudience.appendQueryParams(multiHitUrlBuilder, firstEventInBuffer.event.getCommonParams(context));

                // Limit to 8k character URLs
                for (EnqueuedEvent enqueuedEvent : eventsQueue) {
                    // The batch stops at the first event with a different non-null host; events
                    // with a null host join the current batch.
                    String aHitCollectorHost = enqueuedEvent.event.getHitCollectorHost();
                    if (aHitCollectorHost != null && !aHitCollectorHost.equals(hitCollectorHost)) {
                        break;
                    }

                    // Events that waited more than 5 seconds get their creation time added before
                    // their parameters are appended.
                    updateEventTimestamp(enqueuedEvent);
                    // call method which does not include common params
                    UtilsAudience.appendQueryParams(multiHitUrlBuilder, enqueuedEvent.event.getEventParams(this.context));

                    // The URL is checked after an event is appended, and an event that would
                    // exceed 8000 characters is left out. The first event is always taken, so a
                    // single event longer than the limit goes out alone.
                    if (!eventsInBatch.isEmpty() && multiHitUrlBuilder.toString().length() > MAX_AUDIENCE_URL_LENGTH) {
                        break;
                    }

                    eventsInBatch.add(enqueuedEvent);
                    // The builder already holds the parameters of an event rejected for length.
                    // multiHitUrl is rebuilt only after an event is accepted, so it never includes
                    // the rejected one.
                    multiHitUrl = multiHitUrlBuilder.build();
                }
            }

            // When user tracking is disabled, nc=1 is added once for the whole batch.
            if(!Config.isUserTrackingEnabled()) {
                multiHitUrl = multiHitUrl.buildUpon()
                        .appendQueryParameter("nc", "1")
                        .build();
            }

            // Blocks on the send thread and retries until it succeeds or the network goes away. On
            // failure, the next pass returns at the network check.
            boolean sentSuccessfully = sendHit(multiHitUrl.toString());
            if (sentSuccessfully) {
                SDKLog.d("Audience hit send OK (" + eventsInBatch.size() + " events)");
                synchronized (this) {
                    // remove only events that are in queue, some were already removed as old
                    eventsQueue.removeAll(eventsInBatch);
                    // Set before storeData(), so the new timestamp is persisted with the queue.
                    state.lastSendTS = (System.currentTimeMillis() / 1000);
                    storeData();
                }
            }
        }
    }

    /**
     * Returns true when sending must stop. If the battery is low, power saving is on and the send
     * is not forced, it enters the low-battery state. If the battery is not low, it leaves that
     * state and returns false. If the battery is low but power saving is off or the send is
     * forced, it returns the stored flag.
     */
    private boolean refreshBatteryState(Context context, boolean forceSend, EnqueuedEvent firstEventInBuffer) {
        if (isBatteryLow(context)) {
            if (powerSavingMode && !forceSend) {
                enterBatteryLowLevelState(context, firstEventInBuffer.event);
                return true;
            }
        } else {
            if (state.lowBatteryState) {
                exitBatteryLowLevelState(context);
            }
        }
        return state.lowBatteryState;
    }

    /**
     * Returns false only once the network flag turns false. While the network is up, it keeps
     * retrying with growing sleeps.
     */
    private boolean sendHit(String url) {
        boolean sentSuccessfully = false;
        int sleepTime = DEFAULT_RETRY_DELAY;

        while (isNetworkAvailable) {
            SDKLog.v("Sending Audience hit: " + url);

            sentSuccessfully = makeRequest(url);

            if (sentSuccessfully) {
                return true;
            } else {

                // increase sleep time (with backoff)
                sleepTime = getNextBackoffDelay(sleepTime);
                // For example, a delay of 12 becomes a value from 12 to 36, and no delay ever
                // exceeds 3600 seconds.
                sleepTime = Math.min(sleepTime, MAX_RETRY_DELAY);

                try {
                    // An interrupt is only logged, and the retry loop goes on.
                    Thread.sleep(sleepTime * 1000);
                } catch (InterruptedException e) {
                    SDKLog.e(LOG_TAG, "Exception during busy-waiting", e);
                }
            }
        }
        return false;
    }

    @Nullable
    private EnqueuedEvent getNextEvent() {
        // Age is in whole seconds, compared with the configured buffering timeout. Head events are
        // removed until one is young enough; the result is null if every event expired.
        EnqueuedEvent ev = null;
        while ((ev = eventsQueue.peek()) != null &&                        //throw away all events older than the buffering timeout
                (System.currentTimeMillis() - ev.createdTime) / 1000 > audienceConfig.getBufferingTimeout()) {

            eventsQueue.remove(ev);
            UserLog.d("Discarded outdated Audience event: " + ev.event);
        }

        return ev;
    }

    private void enterBatteryLowLevelState(Context context, BaseEvent relatedEvent) {
        // Entering again while already in the state, or with power saving off, does nothing.
        if (state.lowBatteryState || !powerSavingMode) {
            return;
        }

        UserLog.i("Audience - going to low battery state");

        state.lowBatteryState = true;
        // take note of script & host of currently sending script, because we're using it to send battery hits too
        state.batteryHitHitcollectorHost = relatedEvent.getHitCollectorHost();
        state.batteryHitScriptIdentifier = relatedEvent.getScriptIdentifier();

        registerBatteryLevelReceiver(context, true);
        addBatteryHit(context, true);
    }

    private void exitBatteryLowLevelState(Context context) {
        if (!state.lowBatteryState) {
            return;
        }

        UserLog.i("Audience - exiting low battery state");

        // The host and script are cleared only after addBatteryHit has used them for the
        // battery_off hit.
        state.lowBatteryState = false;
        registerBatteryLevelReceiver(context, false);
        addBatteryHit(context, false);

        state.batteryHitHitcollectorHost = null;
        state.batteryHitScriptIdentifier = null;
        sendBufferIfNeeded(context);
    }

    private boolean isBatteryLow(Context context) {
        float batteryLevel = Utils.getBatteryLevel(context);
        // A negative level counts as not low. For example, 0.15 is low and 0.21 is not.
        return batteryLevel >= 0 && batteryLevel <= LOW_BATTERY_LEVEL;
    }

    // ask before synchronizing queue
    private synchronized boolean isBufferFull() {
        // The buffer is full once the queue size reaches the configured buffer size.
        return (eventsQueue.size() >= audienceConfig.getBufferSize());
    }

    private boolean makeRequest(String url) {
        try {
            Map<String, String> headers = new HashMap<>();
            // The User-Agent header is set only when the resolver returns a value.
            String userAgent = userAgentResolver.get();
            if (userAgent != null) {
                headers.put("User-Agent", userAgent);
            }
            // Success means the GET returned without throwing; any Throwable counts as a failure
            // and leads to a retry.
            httpClient.get(new URL(url), headers, null);
            return true;
        } catch (Throwable t) {
            SDKLog.w(LOG_TAG, " - Sending Audience event failed (will retry). Exception: ", t);
            return false;
        }
    }

    private void observeNetworkChanges(final Context context) {
        // The callback's work runs on the main-thread executor. A send starts only on a change
        // from unavailable to available.
        networkInfoProvider.setListener(new NetworkChangeListener() {
            @Override
            public void onNetworkAvailabilityChanged() {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean wasNetworkAvailable = isNetworkAvailable;
                        isNetworkAvailable = Utils.isNetworkAvailable(context);

                        if (isNetworkAvailable && !wasNetworkAvailable) {
                            sendBufferIfNeeded(context);
                        }
                    }
                });
            }
        });
        // Enabled after the listener is set, so the first change is not missed.
        networkInfoProvider.enable(context);
    }

    /**
     * Sends when the buffer is full or when any queued event is one that triggers an immediate
     * send. It does nothing while a request is already running.
     */
    private synchronized void sendBufferIfNeeded(Context context) {
        if (eventsQueue.isEmpty()) {
            return;
        }

        if (isRequesting) {
            return;
        }

        // if buffer is full, send
        // if buffer is not full, but there are "high priority" hits in it, send
        if (isBufferFull()) {
            sendBuffer(context, false);
        } else {
            for (EnqueuedEvent ev : eventsQueue) {
                if (shouldSendBufferForHit(ev.event)) {
                    sendBuffer(context, false);
                    break;
                }
            }
        }
    }

    private boolean shouldSendBufferForHit(BaseEvent hit) {
        // With buffered mode off, every event triggers a send. Otherwise only full and partial
        // pageviews do.
        return !audienceConfig.getBufferedMode() ||
                EnumSet.of(BaseEvent.EventType.FULL_PAGEVIEW, BaseEvent.EventType.PARTIAL_PAGEVIEW).contains(hit.getEventType());
    }

    /**
     * Persisted with Gson. The battery fields let the low-battery state and its hit target survive
     * a restart. lastSendTS is volatile because lastSendTS() reads it without the lock.
     */
    public static class State {
        public boolean lowBatteryState;
        public String batteryHitHitcollectorHost;
        public String batteryHitScriptIdentifier;

        public volatile long lastSendTS;
    }
}
