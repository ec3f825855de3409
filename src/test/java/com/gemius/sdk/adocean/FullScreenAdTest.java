/*
 * Tests FullScreenAd against a local AdServer, whose base URL becomes the emitter host. An
 * AdStateListener records each callback as a short string in events, and the tests count the
 * server's requests by path suffix to check hits. The library works on its own threads and posts
 * to the main looper, so await polls each condition and idles that looper until WAIT_MS runs out.
 * Robolectric records an open as an intent on the host activity. buildStartedAdActivity builds the
 * AdActivity from that intent, and finishPageLoad stands in for the page finishing, because the
 * WebView runs no page.
 */
package com.gemius.sdk.adocean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gemius.sdk.TestSingletons;
import com.gemius.sdk.adocean.internal.common.webview.AdOceanWebView;
import com.gemius.sdk.adocean.internal.mraid.JsMraidController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.AdServer;
import stubserver.StubHttpsServer;

/**
 * Loads, opens and closes full-screen ads of the ad server stand-in through {@link FullScreenAd},
 * building the {@link AdActivity} it starts from the started intent.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {

    /**
     * Upper bound on every await and server wait: 10000 ms, or 10 seconds.
     */
    private static final long WAIT_MS = 10000;
    private static final String INTERSTITIAL = "interstitial1";

    /**
     * Listener callbacks as strings such as "ready true". Copy-on-write lets the test thread read
     * the list while another thread appends without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Reset shared SDK state so one test's setup does not carry into the next.
        TestSingletons.reset();
        // Trust the server's certificate so the SDK's HTTPS requests to it succeed.
        StubHttpsServer.trustStubCertificate();
        server = new AdServer();
        // Send the SDK's requests to this test's server; the server must exist first, since its
        // base URL is read here.
        AdOceanConfig.setEmitterHost(server.baseUrl());
        // Host activity, driven through create, start and resume so it can start an AdActivity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stop the server so each test starts with a fresh one and an empty request log.
        server.stop();
    }

    @Test
    public void loadOfInterstitialPlacementReportsReadyAndTheLoadedHit() throws Exception {
        FullScreenAd ad = newAd(INTERSTITIAL);
        // Custom parameters are expected to travel as query parameters of the ad request, checked
        // below as "city".
        ad.setCustomRequestParam("city", "New York");
        ad.load();
        awaitEvent("ready true");
        // The ad request has path "/_" and carries the placement as its "id" parameter.
        StubHttpsServer.Request request = server.awaitPath("/_", WAIT_MS);
        assertEquals(INTERSTITIAL, request.query.get("id"));
        assertEquals("New York", request.query.get("city"));
        awaitHits("onLoaded", 1);
        // Loading alone must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openShowsTheAdInAdActivityAndReportsContentReadyAndVisible() throws Exception {
        FullScreenAd ad = newAd(INTERSTITIAL);
        ad.load();
        awaitEvent("ready true");
        ad.open();
        ActivityController<AdActivity> shown = buildStartedAdActivity();
        ShadowWebView page = shadowOf(webView(shown.get()));
        // The creative is loaded as data with the server root plus "/" as its base URL.
        assertEquals(server.baseUrl() + "/", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("background:#1565c0"));
        // The visible hit goes out without the page finishing, while "content" only follows
        // finishPageLoad.
        awaitHits("onVisible", 1);
        assertFalse(events.contains("content"));

        finishPageLoad(shown.get());
        awaitEvent("content");
        assertFalse(shown.get().isFinishing());
        // The creative is told it is an interstitial, not the inline type a banner reports.
        assertEquals("interstitial", creative(shown.get()).getPlacementType());
    }

    @Test
    public void openBeforeLoadLoadsThenOpens() throws Exception {
        FullScreenAd ad = newAd(INTERSTITIAL);
        // Opening an ad that was never loaded starts the load itself.
        ad.open();
        awaitEvent("ready true");
        awaitHits("onLoaded", 1);
        finishPageLoad(buildStartedAdActivity().get());
        awaitEvent("content");
        // Exactly one ad request, so the open did not trigger a second load.
        assertEquals(1, server.requests().stream().filter(r -> r.path.startsWith("/_")).count());
    }

    @Test
    public void closeWhileAnOpenWaitsForTheLoadKeepsTheAdClosed() throws Exception {
        FullScreenAd ad = newAd(INTERSTITIAL);
        ad.open();
        // The close cancels the open that is waiting for the load, so the later load only reports
        // ready.
        ad.close();
        ad.load();
        awaitEvent("ready true");
        // 200 ms gives a pending open time to start the activity after ready is reported.
        Thread.sleep(200); // the ad would be opened right after it is reported ready
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeButtonCloseAndCreativeCloseFinishTheActivityAndReportCloseOnce() throws Exception {
        FullScreenAd ad = newAd(INTERSTITIAL);
        ad.load();
        awaitEvent("ready true");
        // Three rounds, each closing a different way: round 0 clicks the close button, round 1
        // calls FullScreenAd.close, and round 2 has the creative close through its controller.
        for (int closed = 0; closed < 3; closed++) {
            ad.open();
            ActivityController<AdActivity> shown = buildStartedAdActivity();
            finishPageLoad(shown.get());
            // The visible count grows by one per round; round 2, for example, waits for 3 hits.
            awaitHits("onVisible", closed + 1);
            // The hits go out in order, so any repeated close hit of the last ad is in by now.
            assertEquals(closed, hits("onClose"));
            if (closed == 0) {
                // The first ImageView in the decor view is taken to be the close button.
                find(shown.get().getWindow().getDecorView(), ImageView.class).performClick();
            } else if (closed == 1) {
                ad.close();
            } else {
                creative(shown.get()).close();
            }
            // Idling runs the posted work, which ends with the activity finishing.
            idleMainLooper();
            assertTrue(shown.get().isFinishing());
            // Take the finished activity through to destroyed as the system would, then idle so
            // any posted callbacks run before the closed events are counted.
            shown.pause().stop().destroy();
            idleMainLooper();
            // One "closed" event per round and none repeated, for example 2 after round 1.
            assertEquals(closed + 1, count("closed"));
            awaitHits("onClose", closed + 1);
        }
        ad.load(); // its onLoaded hit goes out after any repeated close hit of the last ad
        awaitHits("onLoaded", 2);
        // After the load's hit has arrived, the close count is still 3, one per round.
        assertEquals(3, hits("onClose"));
    }

    @Test
    public void emptyPlacementReportsNoAd() throws Exception {
        // The server returns no ad for this placement, which is reported as ready false.
        newAd("empty1").load();
        awaitEvent("ready false");
        assertFalse(events.contains("ready true"));
    }

    @Test
    public void adMobPlacementLoadsAndShowsThroughMobileAds() throws Exception {
        // For this placement content is ready without opening, and opening starts no AdActivity.
        FullScreenAd ad = newAd("admob1");
        ad.load();
        awaitEvent("ready true");
        awaitEvent("content");
        awaitHits("onLoaded", 1);
        ad.open();
        awaitHits("onVisible", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyPlacementIdIsRefused() {
        try {
            new FullScreenAd(activity, "");
            // Reached only if the empty id was accepted.
            fail();
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    /**
     * Each callback becomes a fixed string, and failures carry their message after "fail ".
     */
    private FullScreenAd newAd(String placement) {
        FullScreenAd ad = new FullScreenAd(activity, placement);
        ad.setAdStateListener(new AdStateListener() {
            public void onFail(Throwable th) { events.add("fail " + th.getMessage()); }
            public void onAdReady(boolean hasAd) { events.add("ready " + hasAd); }
            public void onContentReady() { events.add("content"); }
            public void onAdClosed() { events.add("closed"); }
        });
        return ad;
    }

    /** The activity the ad started, built from its intent as the system would. */
    private ActivityController<AdActivity> buildStartedAdActivity() {
        // Robolectric records the intent instead of launching it, and this call consumes it, so
        // the next call gives a later intent or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());
        // setup creates, starts and resumes the activity from the intent, and idling then runs
        // what it posted.
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, intent).setup();
        idleMainLooper();
        return controller;
    }

    /** The WebView runs no page, so its client is told the page finished. */
    private void finishPageLoad(AdActivity shown) {
        AdOceanWebView webView = webView(shown);
        // Call mraidJsLoaded before onPageFinished, the order in which a real page announces
        // mraid.js and then finishes.
        creative(shown).mraidJsLoaded();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.baseUrl() + "/");
        idleMainLooper();
    }

    private AdOceanWebView webView(AdActivity shown) {
        return find(shown.getWindow().getDecorView(), AdOceanWebView.class);
    }

    /** The object the creative's mraid.js talks to. */
    private JsMraidController creative(AdActivity shown) {
        return (JsMraidController) shadowOf(webView(shown)).getJavascriptInterface("MraidController");
    }

    /**
     * Depth-first search in child order that includes the view itself; returns the first match, or
     * null if none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    private long hits(String event) {
        // Counts every request whose path ends in "/" plus the event name, e.g. "/onClose".
        return server.requests().stream().filter(r -> r.path.endsWith("/" + event)).count();
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event), "event " + event);
    }

    private void awaitHits(String event, int n) throws InterruptedException {
        // At least n, so extra hits that come later do not break the wait.
        await(() -> hits(event) >= n, n + " " + event + " hits");
    }

    /** Library work runs on its own threads and posts to the main looper, which is idled meanwhile. */
    private void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            // Fails with the events and requests seen so far, which shows how far the flow got.
            if (System.currentTimeMillis() > deadline) {
                fail("No " + what + "; events " + events + ", requests " + server.requests());
            }
            // Sleep 10 ms so library threads can progress, then run what they posted to the main
            // looper.
            Thread.sleep(10);
            idleMainLooper();
        }
    }

    private static void idleMainLooper() {
        // Runs every task that is due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
