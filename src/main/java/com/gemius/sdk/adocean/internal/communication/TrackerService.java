/*
 * Sends tracking hits over HTTP GET on one background worker thread. Callers pass URLs to sendHit
 * or to the notify methods, which queue them under sLock and start the worker if it is not
 * running. The worker drains the main queue and puts the current time into each URL. Failed hits
 * go to a retry queue that is merged back after a 10-second pause, up to three retries per hit.
 * The worker ends when both queues are empty and is started again by the next hit or after an
 * uncaught exception, which is reported as non-fatal.
 */
package com.gemius.sdk.adocean.internal.communication;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.gemius.sdk.adocean.internal.AdOceanDependencies;
import com.gemius.sdk.adocean.internal.communication.dto.AdResponse;
import com.gemius.sdk.internal.communication.HTTPClient;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.Utils;
import com.gemius.sdk.internal.utils.concurrent.IncrementallyNamedThreadFactory;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ThreadFactory;

public final class TrackerService {

    /**
     * Counted per event: the first failure sets retries to 1 and requeues, and the fourth sets it
     * to 4, which is over this limit, so the hit is dropped after four attempts in all.
     */
    private static final int MAX_NUMBER_OF_TRACKING_RETRIES = 3;
    /**
     * Replaced on every attempt, so a retried hit carries the time it was actually sent, not the
     * time it was queued.
     */
    private static final String TIMESTAMP_TEMPLATE = "[TIMESTAMP]";
    private static final String TAG = "TrackerService";

    /**
     * Holds hits waiting to be sent; sRetryTrackingEvents holds failed ones until the worker's
     * pause ends, and both are only touched under sLock except for one isEmpty read in
     * trackingLoop.
     */
    private final Queue<TrackingEvent> sTrackingEvents = new LinkedList<>();
    private final Queue<TrackingEvent> sRetryTrackingEvents = new LinkedList<>();
    private final Object sLock = new Object();
    private final Context context;
    private final ThreadFactory threadFactory;
    private final ErrorReporter errorReporter;

    private Thread sThread;
    /**
     * Set before the thread starts and cleared when trackingLoop returns or the thread dies;
     * requestTrack reads it to decide whether to call startTracking.
     */
    private boolean sThreadRunning = false;
    private boolean sStopped;


    public TrackerService(Context context, ThreadFactory threadFactory, ErrorReporter errorReporter) {
        this.context = context;
        this.threadFactory = new IncrementallyNamedThreadFactory("GemiusSDK.TrackerService", threadFactory);
        this.errorReporter = errorReporter;
    }

    /**
     * Signals the tracking thread, if any, to stop processing events.
     */
    public void release() {
        SDKLog.v("release");
        // Only raises the flag that trackingLoop checks between events, so a request in flight or
        // a running 10-second sleep is not interrupted.
        if (sThread != null) {
            SDKLog.v(TAG, "release stopping Tracking events thread");
            sStopped = true;
        }
    }

    private void requestRetry(TrackingEvent trackEvent) {
        synchronized (sLock) {
            // TrackingEvent defines no equals, so this is an identity check that keeps one event
            // object from sitting in the retry queue twice.
            if (!sRetryTrackingEvents.contains(trackEvent)) {
                trackEvent.retries++;
                if (trackEvent.retries <= MAX_NUMBER_OF_TRACKING_RETRIES) {
                    SDKLog.w(TAG, "Sending tracking hit failed, retrying (" + trackEvent.retries + "): " + trackEvent.url);
                    sRetryTrackingEvents.add(trackEvent);
                } else {
                    SDKLog.w(TAG, "Sending tracking hit failed after retries: " + trackEvent.url);
                }
            }
            SDKLog.v(TAG, "Added retry track event:" + sRetryTrackingEvents.size());
        }
    }

    public void sendHit(final String hitUrl) {

        if (TextUtils.isEmpty(hitUrl)) {
            return;
        }

        requestTrack(new TrackingEvent(hitUrl));
    }

    public void sendHit(Uri hitUrl) {
        if (hitUrl == null) {
            return;
        }

        sendHit(hitUrl.toString());
    }

    public void startTracking() {

        // The application context is captured for the worker so it does not hold the caller's
        // context.
        final Context appContext = context.getApplicationContext();

        if (!Utils.isRunningOnValidDevice(appContext)) {
            return;
        }

        synchronized (sLock) {
            // Checked and set under sLock so concurrent callers start at most one worker.
            if (!sThreadRunning) {
                sThreadRunning = true;
                sThread = threadFactory.newThread(new Runnable() {
                    @Override
                    public void run() {
                        trackingLoop(appContext);
                    }
                });

                // Clears the worker state before calling startTracking, otherwise the
                // sThreadRunning check would block the restart.
                sThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
                        errorReporter.reportNonFatalError(ex);
                        sThreadRunning = false;
                        sThread = null;
                        // retry after run time exception
                        startTracking();
                    }
                });

                sThread.start();
            }
        }
    }

    protected void trackingLoop(Context context) {
        sStopped = false;
        while (!sStopped) {
            while (hasMoreUpdates() && !sStopped) {
                TrackingEvent event = getNextUpdate();
                if (event == null) continue;

                String finalHitUrl = event.url;
                // Example: with currentTimeMillis 1234, "…?t=[TIMESTAMP]" becomes "…?t=1234".
                finalHitUrl = finalHitUrl.replace(TIMESTAMP_TEMPLATE, String.valueOf(System.currentTimeMillis()));
                SDKLog.v(TAG, "Sending tracking hit: " + finalHitUrl + " Events left: " + sTrackingEvents.size());
                try {
                    URI uri = new URI(finalHitUrl);
                    if (uri.getScheme() == null) {
                        finalHitUrl = (finalHitUrl.startsWith("//") ? "http:" : "http://") + finalHitUrl;
                        uri = new URI(finalHitUrl);
                    }

                    URL url = uri.toURL();
                    AdOceanDependencies dependencies = AdOceanDependencies.init(context);
                    HTTPClient httpClient = dependencies.getCoreDependencies().getHttpClient();

                    String userAgent = dependencies.getUserAgentResolver().get();
                    Map<String, String> headers = new HashMap<>();
                    // The header is added only when the resolver has a user agent; otherwise the
                    // request goes out with no extra headers.
                    if (userAgent != null) {
                        headers.put("User-Agent", userAgent);
                    }
                    // The response is not inspected; only a Throwable from any step above,
                    // including URI parsing, sends the event to requestRetry.
                    httpClient.get(url, headers, null);

                } catch (Throwable t) {
                    requestRetry(event);
                }
            }

            // Pauses 10 seconds before failed hits are moved to the main queue and the outer loop
            // runs again.
            if (!sStopped && !sRetryTrackingEvents.isEmpty()) {
                try {
                    Thread.sleep(10000);
                } catch (Exception ignored) {
                }

                synchronized (sLock) {
                    sTrackingEvents.addAll(sRetryTrackingEvents);
                    sRetryTrackingEvents.clear();
                    continue;
                }
            }

            // Both queues are empty here, so the flag is reused to leave the outer loop.
            sStopped = true;
        }

        sStopped = false;
        sThreadRunning = false;
        sThread = null;
        // A hit queued after the queues were found empty saw this thread as running, so none was
        // started for it.
        if (hasMoreUpdates()) {
            startTracking();
        }
    }


    public void notifyOpen(String url, AdResponse response) {
        SDKLog.d(TAG, "onOpen(" + url + ") " + response);
        sendHit(response.getHitUrlOnOpen(url));
    }

    public void notifyClose(AdResponse response) {
        SDKLog.d(TAG, "onClose " + response);
        sendHit(response.getHitUrlOnClose());
    }

    public void notifyAdLoaded(AdResponse response) {
        SDKLog.d(TAG, "onLoaded " + response);
        sendHit(response.getHitUrlOnLoaded());
    }

    public void notifyAdVisible(AdResponse response) {
        SDKLog.d(TAG, "onVisible " + response);
        sendHit(response.getHitUrlOnVisible());
    }


    private TrackingEvent getNextUpdate() {
        TrackingEvent event;
        synchronized (sLock) {
            event = sTrackingEvents.poll();
        }
        return event;
    }

    private boolean hasMoreUpdates() {
        boolean hasMore;
        synchronized (sLock) {
            hasMore = !sTrackingEvents.isEmpty();
            SDKLog.v(TAG, "More updates:" + hasMore + " size:" + sTrackingEvents.size());
        }
        return hasMore;
    }

    private void requestTrack(TrackingEvent trackEvent) {

        // Hits are dropped without queueing when the device check fails, the same check that
        // startTracking makes.
        if (!Utils.isRunningOnValidDevice(context)) {
            return;
        }

        synchronized (sLock) {
            // Identity comparison, so two sendHit calls with the same URL queue two separate
            // events.
            if (!sTrackingEvents.contains(trackEvent)) {
                sTrackingEvents.add(trackEvent);
            }
            SDKLog.v(TAG, "Added track event:" + sTrackingEvents.size());
        }

        // Read outside the lock, but startTracking checks the flag again under sLock.
        if (!sThreadRunning) {
            startTracking();
        }
    }

    public static class TrackingEvent {

        public final String url;
        public int retries = 0;

        TrackingEvent(String hitUrl) {
            this.url = hitUrl;
        }
    }
}
