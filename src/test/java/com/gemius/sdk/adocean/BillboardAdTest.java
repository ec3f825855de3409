/*
 * Places a BillboardAd in a Robolectric activity and drives it against a local ad server: loading
 * and showing, an empty placement, server failure, reloads paused by visibility and screen state,
 * detaching mid-load, creative open, close and expand, a Mobile Ads banner, preview mode and
 * refused input. The listener appends each callback to events as a short string, so tests compare
 * the exact sequence. Library work runs on its own threads, so the helpers poll with short sleeps
 * and idle the main looper. Private members (adRenderer, scheduledExecutor, setAdResolver) are
 * reached by reflection.
 */
package com.gemius.sdk.adocean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gemius.sdk.TestSingletons;
import com.gemius.sdk.adocean.internal.billboard.BillboardAdView;
import com.gemius.sdk.adocean.internal.common.Dimensions;
import com.gemius.sdk.adocean.internal.common.webview.AdOceanWebView;
import com.gemius.sdk.adocean.internal.communication.adresolver.AdResolver;
import com.gemius.sdk.adocean.internal.mraid.JsMraidController;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.adocean.internal.renderer.AdRenderer;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.AdServer;
import stubserver.StubHttpsServer;

/**
 * A billboard placed in an activity, loading from the ad server stand-in. Robolectric's WebView
 * runs no script: the test finishes the page through the WebView's client and calls the object
 * the creative sees as {@code MraidController}.
 */
@RunWith(RobolectricTestRunner.class)
public class BillboardAdTest {

    /**
     * Listener callbacks in the order they arrive, such as "ready true" then "content".
     */
    private final List<String> events = new ArrayList<>();
    private AdServer adServer;
    private Activity activity;
    private BillboardAd ad;

    @Before
    public void setUp() throws Exception {
        // Each test gets fresh singletons and trusts the HTTPS server's certificate before any
        // request is made.
        TestSingletons.reset();
        StubHttpsServer.trustStubCertificate();
        adServer = new AdServer();
        // Points ad requests at the local server; tearDown sets the host back to null.
        AdOceanConfig.setEmitterHost(adServer.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new BillboardAd(activity);
        ad.setAdStateListener(new AdStateListener() {
            public void onFail(Throwable th) { events.add("fail"); }
            public void onAdReady(boolean filled) { events.add("ready " + filled); }
            public void onContentReady() { events.add("content"); }
            public void onAdClosed() { events.add("closed"); }
        });
        // The ad must be attached to the content view for its attach and visibility handling to
        // run.
        content().addView(ad);
        // Robolectric leaves the window GONE; it is shown, as on a device.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    @After
    public void tearDown() throws Exception {
        // Detaches the ad before the server stops; aViewDetachedWhileLoading shows that detaching
        // lets the ad's executor threads end.
        content().removeView(ad);
        adServer.stop();
        AdOceanConfig.setEmitterHost(null);
        // The preview dimensions and request URL are static; both are cleared so that preview mode
        // does not leak into later tests. The URL field has no public reset, hence the reflection.
        PreviewSettings.setPreviewDimensions((Dimensions) null);
        Field previewUrl = PreviewSettings.class.getDeclaredField("mPreviewRequestUrl");
        previewUrl.setAccessible(true);
        previewUrl.set(null, null);
    }

    @Test
    public void loadsAndShowsAnHtmlBillboard() throws Exception {
        ad.setPlacementId("billboard1");
        // Keywords go out comma-joined as "sport,news", the numeric variable as "30", and the
        // custom parameter unchanged.
        ad.setKeywords(Arrays.asList("sport", "news"));
        ad.setNumericalVariables(Collections.singletonMap("age", 30L));
        ad.setCustomRequestParam("city", "New York");
        ad.load();
        StubHttpsServer.Request request = adServer.awaitPath("/_", 5000);
        assertEquals("billboard1", request.query.get("id"));
        assertEquals("sport,news", request.query.get("key"));
        assertEquals("30", request.query.get("age"));
        assertEquals("New York", request.query.get("city"));

        AdOceanWebView webView = awaitWebView(null);
        // "ready true" is reported before the page has finished, while the ad is still GONE.
        assertEquals(Arrays.asList("ready true"), events);
        assertEquals(View.GONE, ad.getVisibility());
        // The served creative's HTML, identified by one of its style rules, is what the WebView
        // was given.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("background:#2e7d32"));

        finishPage(webView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The WebView sits in a container whose parent is the ad itself.
        assertSame(ad, webView.getParent().getParent());
        assertEquals(Arrays.asList("ready true", "content"), events);
        // Both tracking hits must reach the server once the page is shown.
        adServer.awaitPath("/hit/billboard1/onLoaded", 5000);
        adServer.awaitPath("/hit/billboard1/onVisible", 5000);
    }

    @Test
    public void emptyPlacementReportsNoAdAndStaysHidden() throws Exception {
        ad.setPlacementId("empty1");
        ad.load();
        // An empty placement reports "ready false", adds no child view and stays hidden.
        await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("ready false"), events);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void serverFailureReportsFailAndSchedulesANewLoad() throws Exception {
        // With this interval, the 1500 ms waits used in these tests are long enough for a
        // scheduled reload to happen.
        ad.setReloadInterval(1);
        // The next request is answered with status 500: the ad reports "fail", stays hidden, and a
        // later scheduled load succeeds, for two ad.js requests in all.
        adServer.failNext(500);
        ad.setPlacementId("billboard1");
        ad.load();
        await(() -> !events.isEmpty());
        assertEquals(Arrays.asList("fail"), events);
        assertEquals(View.GONE, ad.getVisibility());
        await(() -> events.contains("ready true"));
        assertEquals(2, adRequests());
    }

    @Test
    public void reloadsOnItsIntervalAndPausesWhileHiddenOrScreenOff() throws Exception {
        ad.setReloadInterval(1);
        AdOceanWebView first = show("billboard1");
        // With the window hidden after the first show, no reload happens during the wait, so the
        // count stays at 1.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        idleFor(1500);
        assertEquals(1, adRequests());

        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // Showing the window again triggers a load, detected as a WebView different from the first
        // one.
        AdOceanWebView second = awaitWebView(first);
        assertEquals(2, adRequests());

        // Screen off pauses reloads like a hidden window does; ACTION_USER_PRESENT below resumes
        // them.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(1500);
        assertEquals(2, adRequests());

        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        awaitWebView(second);
        assertEquals(3, adRequests());
    }

    @Test
    public void aLoadEndingWhileHiddenSchedulesNoReload() throws Exception {
        ad.setReloadInterval(1);
        ad.setPlacementId("billboard1");
        ad.load();
        // The window is hidden while the first load is still in flight: that load still renders,
        // but no reload follows it.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        awaitWebView(null);
        idleFor(1500);
        assertEquals(1, adRequests());
    }

    @Test
    public void aViewDetachedWhileLoadingReportsNothingAndLeavesNoThread() throws Exception {
        AtomicInteger resolves = new AtomicInteger();
        // Replaces the ad's resolver with one that counts its calls and blocks for 5 s, so the
        // test can detach the view while a load is running.
        Method setAdResolver = BillboardAdView.class.getDeclaredMethod("setAdResolver", AdResolver.class);
        setAdResolver.setAccessible(true);
        setAdResolver.invoke(ad, (AdResolver) request -> {
            resolves.incrementAndGet();
            Thread.sleep(5000);
            return null;
        });
        ad.setReloadInterval(1);
        ad.setPlacementId("billboard1");
        ad.load();
        await(() -> resolves.get() == 1);
        // Detaching happens while the resolver is still blocked.
        content().removeView(ad);
        Field pool = BillboardAdView.class.getDeclaredField("scheduledExecutor");
        pool.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(ad);
        // The test passes only once the executor has no threads left, with no second resolve even
        // though the interval is 1, and no listener callback delivered after the detach.
        await(() -> executor.getPoolSize() == 0);
        assertEquals(1, resolves.get());
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void creativeOpensALinkAndClosesTheAd() throws Exception {
        JsMraidController page = page(show("billboard1"));
        // Opening a link starts an ACTION_VIEW activity; for this .mp4 link the intent carries the
        // type video/mp4, and an onOpen hit is sent.
        page.open("https://127.0.0.1/clip.mp4");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("https://127.0.0.1/clip.mp4"), viewer.getData());
        assertEquals("video/mp4", viewer.getType());
        adServer.awaitPath("/hit/billboard1/onOpen", 5000);

        // close hides the ad and sends an onClose hit.
        page.close();
        idle();
        assertEquals(View.GONE, ad.getVisibility());
        adServer.awaitPath("/hit/billboard1/onClose", 5000);
    }

    @Test
    public void expandsAndCollapsesWithTheCloseButtonAndTheBackKey() throws Exception {
        AdOceanWebView webView = show("billboard1");
        JsMraidController page = page(webView);
        View banner = (View) webView.getParent();
        // Expanding moves the WebView into a new container added to the content view, whose second
        // child is the close button; collapsing puts it back into the original banner container.
        page.expand(null);
        idle();
        assertEquals("expanded", page.getState());
        ViewGroup expanded = (ViewGroup) webView.getParent();
        assertSame(content(), expanded.getParent());
        ImageView closeButton = (ImageView) expanded.getChildAt(1);
        assertNotNull(closeButton.getDrawable());
        closeButton.performClick();
        idle();
        assertEquals("default", page.getState());
        assertSame(banner, webView.getParent());

        page.expand(null);
        idle();
        // handleBackPressed returns true when it collapses an expanded ad and false once there is
        // nothing left to handle.
        assertTrue(AdOcean.handleBackPressed(activity));
        idle();
        assertEquals("default", page.getState());
        assertSame(banner, webView.getParent());
        assertFalse(AdOcean.handleBackPressed(activity));
    }

    @Test
    public void adMobPlacementRendersTheMobileAdsBanner() throws Exception {
        // This placement is rendered as a Mobile Ads AdView carrying the unit id from the server's
        // answer; no page needs finishing before it becomes visible.
        ad.setPlacementId("admob1");
        ad.load();
        await(() -> ad.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("ready true", "content"), events);
        assertEquals("stub-admob-unit-1", ((AdView) ad.getChildAt(0)).getAdUnitId());
        adServer.awaitPath("/hit/admob1/onVisible", 5000);
    }

    @Test
    public void previewReplacesTheRequestAndSizesTheView() throws Exception {
        // The [TIMESTAMP] placeholder is replaced by the current time in milliseconds; for a path
        // such as "/_12345/ad.js", substring(2, 7) yields "12345", which must fall between the
        // times taken before and after the load.
        PreviewSettings.setPreviewRequestUrl(adServer.baseUrl() + "/_[TIMESTAMP]/ad.js?id=billboard1");
        PreviewSettings.setPreviewDimensions(200, 100);
        long before = System.currentTimeMillis();
        ad.setPlacementId("empty1");
        ad.load();
        StubHttpsServer.Request request = adServer.awaitPath("/_", 5000);
        long sent = Long.parseLong(request.path.substring(2, request.path.indexOf('/', 1)));
        assertTrue(sent >= before && sent <= System.currentTimeMillis());
        // The preview URL replaces the request entirely: its query names billboard1 even though
        // the placement id is empty1.
        assertEquals("id=billboard1", request.rawQuery);

        AdOceanWebView webView = awaitWebView(null);
        assertEquals(adServer.baseUrl(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        finishPage(webView);
        // The ad's container takes its size from the preview dimensions, 200 by 100.
        ViewGroup.LayoutParams size = ((View) webView.getParent()).getLayoutParams();
        assertEquals(200, size.width);
        assertEquals(100, size.height);
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        ShadowLog.clear();
        // Loading without a placement id logs an error and sends nothing; the 300 ms wait gives a
        // stray request time to show up.
        ad.load();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("placement id not set")));
        idleFor(300);
        assertEquals(0, adServer.requests().size());

        try {
            // This emitter host is rejected, and the host set in setUp stays in place.
            AdOceanConfig.setEmitterHost("http://127.0.0.1:1");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(adServer.baseUrl(), AdOceanConfig.getEmitterHost());
        }
    }

    /** Loads the placement and shows it once its page has finished; returns the ad's WebView. */
    private AdOceanWebView show(String placementId) throws Exception {
        ad.setPlacementId(placementId);
        ad.load();
        AdOceanWebView webView = awaitWebView(null);
        finishPage(webView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        return webView;
    }

    /** mraid.js announces itself while the page loads, then the page finishes. */
    private void finishPage(AdOceanWebView webView) {
        // Calls the creative's bridge object directly before the page finishes, then runs the
        // main-thread work that the finish posts.
        page(webView).mraidJsLoaded();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, adServer.baseUrl() + "/");
        idle();
    }

    private static JsMraidController page(AdOceanWebView webView) {
        // The object the ad registered under the JavaScript name "MraidController".
        return (JsMraidController) shadowOf(webView).getJavascriptInterface("MraidController");
    }

    /** The WebView of the ad being rendered, once it is another than {@code previous}. */
    private AdOceanWebView awaitWebView(AdOceanWebView previous) throws Exception {
        // Polls the private renderer; its ad view's first child is the WebView, and it stays null
        // until rendering has started.
        Field field = BillboardAdView.class.getDeclaredField("adRenderer");
        field.setAccessible(true);
        AdOceanWebView[] found = new AdOceanWebView[1];
        await(() -> {
            try {
                AdRenderer renderer = (AdRenderer) field.get(ad);
                found[0] = renderer == null ? null : (AdOceanWebView) ((ViewGroup) renderer.getAdView()).getChildAt(0);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            // Compares by identity with previous, so a reload is detected only once a new WebView
            // replaces the old one.
            return found[0] != null && found[0] != previous;
        });
        assertNotSame(previous, found[0]);
        return found[0];
    }

    private long adRequests() {
        // Counts ad requests only, by paths ending in "/ad.js"; tracking hits under "/hit/" are
        // left out.
        return adServer.requests().stream().filter(r -> r.path.endsWith("/ad.js")).count();
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Library work runs on its own threads and hands results to the paused main looper. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 passes, 10 ms apart, about 5 s in all, each running pending main-looper work
        // before checking the condition.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met within 5 s");
    }

    /**
     * Keeps draining the main looper for the given wall-clock time, so that timers on library
     * threads can fire and anything they post is run.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
    }
}
