/*
 * Keeps a bounded FIFO queue of Netpanel hits, rewrites it to storage after each change, and sends
 * the hits one at a time on a single background thread. The constructor restores the stored queue
 * and starts sending. addEventToQueue and the network callback start sending again whenever no
 * send task is running. The send loop drops events older than the buffering timeout and sends each
 * remaining one as a GET with identifying headers. It removes an event only after it is sent, and
 * on failure it sleeps with jittered backoff. sLock guards the queue, the storage writes and the
 * check-and-set of sThreadRunning.
 */
package com.gemius.sdk.audience.internal;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.VisibleForTesting;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.NetpanelConfig;
import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.storage.Storage;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.concurrent.NamedThreadFactory;
import com.gemius.sdk.internal.utils.network.NetworkChangeListener;
import com.gemius.sdk.internal.utils.network.NetworkInfoProvider;
import com.gemius.sdk.internal.utils.resolver.Resolver;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NetpanelEventManager {

    /**
     * Upper bound in seconds on the sleep between failed sends.
     */
    private static final int MAX_RETRY_DELAY = 3600; // 1 hour

    /**
     * Starting value in seconds that the first backoff step grows from.
     */
    private static final int DEFAULT_RETRY_DELAY = 5;
    private static final String LOG_TAG = "NetpanelTrackerService";
    /**
     * Static, so it is shared by every instance, not held per manager.
     */
    private static final Object sLock = new Object();

    private final Context context;
    private final HTTPClient httpClient;
    private final NetpanelConfig netpanelConfig;
    private final Resolver<String> userAgentResolver;
    private final Storage<List<EnqueuedEvent>> eventQueueStorage;
    private final NetworkInfoProvider networkInfoProvider;
    private final Executor sendExecutor;
    private final Executor mainThreadExecutor;

    /**
     * Written by the main-thread network callback and read by the send loop, which stops as soon
     * as it sees false.
     */
    private volatile boolean mIsNetworkAvailable = false;

    /**
     * Volatile because the send thread, the main-thread network callback and callers of
     * addEventToQueue all read it. It is set under sLock; it is cleared under sLock once the send
     * loop finds the queue empty, and again when the send task finishes.
     */
    private volatile boolean sThreadRunning = false;
    /**
     * Ends the send loop when true. It is set by release or on network loss and reset at the start
     * of every send task.
     */
    private boolean sStopped;

    /**
     * Oldest event at the head and guarded by sLock. Its size is kept at or below the configured
     * buffer size when events are added.
     */
    private final Queue<EnqueuedEvent> sTrackingEvents = new LinkedList<>();
    private final Random random = new Random();

    public NetpanelEventManager(Context context, HTTPClient httpClient, NetpanelConfig netpanelConfig,
                                Resolver<String> userAgentResolver, Storage<List<EnqueuedEvent>> eventQueueStorage,
                                NetworkInfoProvider networkInfoProvider, ThreadFactory threadFactory,
                                Executor mainThreadExecutor) {
        this.mainThreadExecutor = mainThreadExecutor;
        // Only the application context is stored, so the manager never holds a shorter-lived
        // context.
        context = context.getApplicationContext();
        this.context = context;
        this.httpClient = httpClient;
        this.netpanelConfig = netpanelConfig;
        this.userAgentResolver = userAgentResolver;
        this.eventQueueStorage = eventQueueStorage;
        this.networkInfoProvider = networkInfoProvider;
        sendExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("GemiusSDK.NetpanelEventManager", threadFactory));
        // Reads the current state before the listener is registered, so the first callback
        // compares against real availability.
        mIsNetworkAvailable = Utils.isNetworkAvailable(context);
        observeNetworkChanges(context);
        // Events persisted by an earlier run are queued again and sent without waiting for a new
        // event.
        List<EnqueuedEvent> unsentEvents = eventQueueStorage.read();
        if (unsentEvents != null) {
            sTrackingEvents.addAll(unsentEvents);
            if (!sThreadRunning) {
                sendBuffer(context);
            }
        }
    }

    @VisibleForTesting
    public void clearQueue() {
        synchronized (sLock) {
            sTrackingEvents.clear();
            saveUnsentTrackingEvents();
        }
    }

    public synchronized static NetpanelEventManager getSingleton(Context context) {
        AudienceDependencies audienceDependencies = AudienceDependencies.init(context);
        return audienceDependencies.getNetpanelEventManager();
    }

    public void release() {
        SDKLog.v("release");
        if (sThreadRunning) {
            SDKLog.v("release stopping Tracking events thread");
            sStopped = true;
        }
    }

    /**
     * Result lies between previousDelay and 3 × previousDelay. Starting from 5, the next delay is
     * 5 + nextInt(11), which is 5 to 15. From 15 it is 15 to 45.
     */
    private int getNextBackoffDelay(int previousDelay) {
        //Generator for Decorrelated Jitter backoff strategy
        return previousDelay + random.nextInt(previousDelay * 2 + 1);
    }

    /**
     * Returns the head without removing it, so it stays queued until it is sent. Expired heads are
     * discarded and saved one by one. With a timeout of 60, an event created at T is kept while
     * now ≤ T + 60000 ms. Returns null once every event has expired.
     */
    private EnqueuedEvent getNextUpdate() {
        synchronized (sLock) {
            EnqueuedEvent nextTrackingEvent = null;
            int timeoutMillis = netpanelConfig.getBufferingTimeout() * 1000;
            while (!sTrackingEvents.isEmpty()) {
                nextTrackingEvent = sTrackingEvents.peek();

                if (nextTrackingEvent != null && System.currentTimeMillis() <= (nextTrackingEvent.createdTime + timeoutMillis)) {
                    break;
                } else {
                    sTrackingEvents.remove(nextTrackingEvent);
                    nextTrackingEvent = null;
                    saveUnsentTrackingEvents();
                }
            }
            return nextTrackingEvent;
        }
    }

    private boolean hasMoreUpdates() {
        boolean hasMore;
        synchronized (sLock) {
            hasMore = !sTrackingEvents.isEmpty();
            if (!hasMore) {
                // Cleared under the lock, so an event added from now on starts a new send.
                sThreadRunning = false;
            }
            SDKLog.d(LOG_TAG, " - More updates:" + hasMore + " size:" + sTrackingEvents.size());
        }
        return hasMore;
    }

    /**
     * Writes a new list holding the current elements rather than the live queue.
     */
    private void saveUnsentTrackingEvents() {
        synchronized (sLock) {
            eventQueueStorage.write(new ArrayList<>(sTrackingEvents));
        }
    }

    /**
     * When the queue is full, events are removed from the head (oldest) until the size is below
     * bufferSize, then the new one is appended. With bufferSize 3 and 3 queued, one is dropped and
     * the size stays 3. With bufferSize 0, all are dropped and the size becomes 1.
     */
    public void addEventToQueue(NetpanelEvent auEvent) {
        EnqueuedEvent event = new EnqueuedEvent(auEvent);
        synchronized (sLock) {
            if (!sTrackingEvents.contains(event)) {
                int bufferSize = netpanelConfig.getBufferSize();
                if (sTrackingEvents.size() < bufferSize) {
                    sTrackingEvents.add(event);
                } else {
                    while (!sTrackingEvents.isEmpty() && sTrackingEvents.size() >= bufferSize) {
                        sTrackingEvents.remove();
                    }
                    sTrackingEvents.add(event);
                }
                saveUnsentTrackingEvents();
            }
            SDKLog.d(LOG_TAG, " - Added track event:" + sTrackingEvents.size());
            // Sending is started even when the event was a duplicate, so queued events still go
            // out.
            if (!sThreadRunning)
                sendBuffer(context);
        }
    }

    @VisibleForTesting
    public Queue<EnqueuedEvent> getTrackingEvents() {
        // getNextUpdate discards expired events as a side effect. Its return value is unused.
        getNextUpdate(); //in order to trigger remove of obsolete event
        return sTrackingEvents;
    }

    private void observeNetworkChanges(Context context) {
        networkInfoProvider.setListener(new NetworkChangeListener() {
            @Override
            public void onNetworkAvailabilityChanged() {
                // Runs on the main thread. Only a change from unavailable to available starts
                // sending, and the assignment below also records a drop to unavailable.
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean networkAvailable = Utils.isNetworkAvailable(context);
                        if (!mIsNetworkAvailable && networkAvailable) { // if network became available
                            mIsNetworkAvailable = true;
                            if (!sThreadRunning) {
                                sendBuffer(context);
                            }
                        }
                        mIsNetworkAvailable = networkAvailable;
                    }
                });
            }
        });
        networkInfoProvider.enable(context);
    }

    public void sendBuffer(final Context context) {
        synchronized (sLock) {
            // Checking and setting the flag under sLock keeps a second send task from being queued
            // while one is sending; the single-thread executor runs the tasks one at a time.
            if (sThreadRunning) return;
            sThreadRunning = true;
            sendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clears any stop left by release or by an earlier network loss, so this
                        // task does not exit at once.
                        sStopped = false;
                        doSendBuffer(context);
                    } catch (Throwable t) {
                        SDKLog.w("Exception " + t.toString());
                        sendBuffer(context);
                    } finally {
                        // Runs even if the loop threw, so a later addEventToQueue or network
                        // change can start a new task.
                        sThreadRunning = false;
                    }
                }
            });
        }
    }

    protected void doSendBuffer(Context context) {
        int delay = DEFAULT_RETRY_DELAY;
        while (hasMoreUpdates() && !sStopped) {

            // Leaves the event queued. The network callback starts a new task when connectivity
            // returns.
            if (!mIsNetworkAvailable) {
                sStopped = true;
                break;
            }

            EnqueuedEvent ev = getNextUpdate();
            if (ev == null || !(ev.event instanceof NetpanelEvent)) {
                // Null means all queued events had expired. The loop check then sees an empty
                // queue and ends.
                continue;
            }

            NetpanelEvent netpanelEvent = (NetpanelEvent) ev.event;
            Uri finalHitUrl = netpanelEvent.getHitUri(context);

            if (!Config.isUserTrackingEnabled()) {
                // Adds nc=1 when user tracking is disabled.
                finalHitUrl = finalHitUrl.buildUpon().appendQueryParameter("nc", "1").build();
            }
            boolean isSentSuccess = true;
            try {
                Map<String, String> headers = new HashMap<>();
                String netPanelUID = netpanelConfig.getNetPanelUID();
                if (netPanelUID != null)
                    headers.put("X-Gemius-Netpanel", netPanelUID);
                String userAgent = netpanelEvent.getCustomUserAgent();
                if (userAgent == null) {
                    userAgent = userAgentResolver.get();
                }
                // Appends " DeviceUID: <id>", or nothing when tracking is disabled or no id is
                // found.
                headers.put("User-Agent", userAgent + UtilsAudience.getDeviceId(context)); //used to append deviceID
                httpClient.get(new URL(finalHitUrl.toString()), headers, null);
            } catch (Throwable t) {
                isSentSuccess = false;
            }

            if (isSentSuccess) {
                synchronized (sLock) {
                    try {
                        sTrackingEvents.remove(ev);
                    } catch (NoSuchElementException e) {
                        SDKLog.e(LOG_TAG, "Could not remove unexpected event: " + ev);
                    }
                }
                // Storage is rewritten only after a successful send, so a process death mid-send
                // keeps the event persisted.
                saveUnsentTrackingEvents();
            }
            if (!sStopped && !isSentSuccess) {
                try {
                    // The delay is never reset inside one task, so successes between failures do
                    // not shrink it. It is capped at 3600 s and then converted to milliseconds for
                    // the sleep.
                    delay = Math.min(getNextBackoffDelay(delay), MAX_RETRY_DELAY);
                    Thread.sleep(delay * 1000);
                } catch (Exception e) {
                    SDKLog.e(LOG_TAG, "Exception during busy-waiting", e);
                }
            }
        }
    }

}
