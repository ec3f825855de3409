/*
 * Tests AudienceEvent end to end under Robolectric against a local HitCollector HTTPS stub,
 * checking each received request's path, query parameters and headers. setUp resets the
 * singletons, then points the shared AudienceConfig at a fresh collector with a script identifier.
 * Each test builds events through event(), sends them, and waits for a request by its index. The
 * tests cover immediate and buffered sending, flushing by call and by interval, holding hits on
 * low battery, retry after a server error, the unsent queue surviving a singleton reset through
 * SharedPreferences, and user-tracking consent. tearDown waits for the stored queue to drain
 * before it resets the config and stops the collector.
 */
package com.gemius.sdk.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.gemius.sdk.Config;
import com.gemius.sdk.TestSingletons;
import com.gemius.sdk.audience.BaseEvent.EventType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stubserver.HitCollector;
import stubserver.StubHttpsServer.Request;

@RunWith(RobolectricTestRunner.class)
public class AudienceEventTest {

    /**
     * The Robolectric application context serves three uses: building events, sending the sticky
     * battery broadcasts, and reading the SDK's SharedPreferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudienceConfig config = AudienceConfig.getSingleton();
    private HitCollector collector;

    @Before
    public void setUp() throws Exception {
        // Reset comes first, so no singleton state from an earlier test is still in place when the
        // config is pointed at this test's collector.
        TestSingletons.reset();
        collector = new HitCollector();
        // Hosts must be HTTPS, as the last test shows, so the stub's own certificate has to be
        // trusted before any hit can connect.
        HitCollector.trustStubCertificate();
        config.setHitCollectorHost(collector.baseUrl());
        config.setScriptIdentifier("script1");
    }

    @After
    public void tearDown() throws Exception {
        // Let the last send finish, so no hit is left queued for a server that is gone.
        for (int i = 0; i < 100 && !queue().isEmpty(); i++) {
            // The loop waits at most 100 × 20 ms = 2 s for the stored queue to empty.
            Thread.sleep(20);
        }
        // This returns the interval to 0, undoing the value that flushIntervalSendsTheQueue sets.
        config.setBufferFlushInterval(0);
        TestSingletons.reset();
        // Buffered mode, power saving and user tracking are set back explicitly, so the next test
        // starts with tracked, unbuffered sending.
        config.setBufferedMode(false);
        config.setPowerSavingMode(false);
        Config.setUserTrackingEnabled(true);
        // The collector is stopped only after the queue has had time to drain.
        collector.stop();
    }

    @Test
    public void immediateEventIsSentAtOnce() throws Exception {
        AudienceEvent event = event(EventType.ACTION);
        event.addExtraParameter("k", "v");
        event.sendEvent();

        // Waits up to 5000 ms for the collector's first request, at index 0.
        Request hit = collector.awaitRequest(0, 5000);
        assertEquals("/redot.gif", hit.path);
        // The values of "l" and "hsrc" are pinned as the SDK sends them.
        assertEquals("60", hit.query.get("l"));
        assertEquals("script1", hit.query.get("id"));
        assertEquals("action", hit.query.get("et"));
        assertEquals("3", hit.query.get("hsrc"));
        // "inner" carries the test application's package id.
        assertEquals("_app_pkgid=com.gemius.sdk", hit.query.get("inner"));
        assertEquals("k=v", hit.query.get("extra"));
        // The screen value must look like digits, then "x", digits, "r", digits; the assertion
        // message shows the value it actually got.
        assertTrue(hit.query.get("screen"), hit.query.get("screen").matches("\\d+x\\d+r\\d+"));
        assertTrue(hit.header("User-Agent"), hit.header("User-Agent").contains("GemiusSDK/2.0.7 ("));
    }

    @Test
    public void eventTypeIsSentInEnglishUnderATurkishLocale() throws Exception {
        Locale previous = Locale.getDefault();
        // Lower-casing under the Turkish locale turns "I" into dotless "ı", so a locale-dependent
        // conversion would send "actıon" instead of "action".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            event(EventType.ACTION).sendEvent();
            assertEquals("action", collector.awaitRequest(0, 5000).query.get("et"));
        } finally {
            // The default locale is restored in finally, so a failing assertion cannot leave
            // Turkish in place for later tests.
            Locale.setDefault(previous);
        }
    }

    @Test
    public void bufferedEventsGoOutWithAPageviewInOneUrl() throws Exception {
        // In buffered mode the ACTION and DATA events are held back, and the FULL_PAGEVIEW, sent
        // as "view", takes all three out in one request.
        config.setBufferedMode(true);
        event(EventType.ACTION).sendEvent();
        event(EventType.DATA).sendEvent();
        event(EventType.FULL_PAGEVIEW).sendEvent();

        Request hit = collector.awaitRequest(0, 5000);
        // params returns every value of a repeated key in request order, so both "et" and "id"
        // appear once for each buffered event.
        assertEquals(Arrays.asList("action", "data", "view"), hit.params("et"));
        assertEquals(Arrays.asList("script1", "script1", "script1"), hit.params("id"));
    }

    @Test
    public void eventLongerThanTheUrlLimitGoesOutAlone() throws Exception {
        // 1500 characters, within the 2000 kept, but over 8000 once percent-encoded in the URL.
        String longValue = "ą".repeat(1500);
        // "ą" is two UTF-8 bytes, and each byte percent-encodes to three characters, so 1500 × 6 =
        // 9000 URL characters.
        AudienceEvent event = event(EventType.ACTION);
        event.addExtraParameter("k", longValue);
        event.sendEvent();

        // The value must arrive whole, neither cut off nor split across requests.
        assertEquals("k=" + longValue, collector.awaitRequest(0, 5000).query.get("extra"));
    }

    @Test
    public void flushBufferSendsTheQueue() throws Exception {
        config.setBufferedMode(true);
        event(EventType.ACTION).sendEvent();
        event(EventType.ACTION).sendEvent();
        // flushBuffer(true) sends the buffered events without needing a pageview to trigger it.
        AudienceEvent.flushBuffer(true);

        assertEquals(Arrays.asList("action", "action"), collector.awaitRequest(0, 5000).params("et"));
    }

    @Test
    public void flushIntervalSendsTheQueue() throws Exception {
        config.setBufferedMode(true);
        event(EventType.ACTION).sendEvent();
        event(EventType.ACTION).sendEvent();
        // The interval is set only after both events are queued, and the await's 5 s limit bounds
        // how soon the periodic flush has to fire.
        config.setBufferFlushInterval(1);

        assertEquals(Arrays.asList("action", "action"), collector.awaitRequest(0, 5000).params("et"));
    }

    @Test
    public void lowBatteryHoldsHitsUntilItRises() throws Exception {
        // A level of 10 on a scale of 100 is 10 %.
        setBatteryLevel(10);
        config.setPowerSavingMode(true);
        event(EventType.FULL_PAGEVIEW).sendEvent();
        // The send thread finds the battery low and queues a battery_on hit instead of sending.
        for (int i = 0; i < 100 && !queue().toString().contains("battery_on"); i++) {
            Thread.sleep(50);
        }
        // Stored queue entries are strings, so the set's text form reveals the queued battery_on
        // hit.
        assertTrue(queue().toString().contains("battery_on"));
        // Nothing has reached the collector while the battery is low.
        assertTrue(collector.requests().isEmpty());

        setBatteryLevel(90);
        // Idling the main looper runs the work posted there, so the SDK can react to the battery
        // now being at 90 %.
        shadowOf(Looper.getMainLooper()).idle();

        Request hit = collector.awaitRequest(0, 5000);
        // The held view goes out together with two data hits, battery_on first and battery_off
        // second. Since the first "extra" value is battery_on's, the view itself carries no
        // "extra".
        assertEquals(Arrays.asList("view", "data", "data"), hit.params("et"));
        List<String> extras = hit.params("extra");
        assertTrue(extras.toString(), extras.get(0).startsWith("_et=battery_on|"));
        assertTrue(extras.toString(), extras.get(1).startsWith("_et=battery_off|"));
    }

    @Test
    public void lastSendTSFollowsASuccessfulSend() throws Exception {
        // Times are compared in whole seconds, truncated, because lastSendTS is checked in the
        // same unit.
        long before = System.currentTimeMillis() / 1000;
        AudienceEvent event = event(EventType.FULL_PAGEVIEW);
        // Before any send, lastSendTS is 0.
        assertEquals(0, AudienceEvent.lastSendTS());
        event.sendEvent();

        collector.awaitRequest(0, 5000);
        // The timestamp may be recorded after the collector already has the request, so the test
        // polls for up to 2 s.
        for (int i = 0; i < 100 && AudienceEvent.lastSendTS() == 0; i++) {
            Thread.sleep(20);
        }
        long sent = AudienceEvent.lastSendTS();
        // The stored time must lie between the start of the test and now.
        assertTrue(sent + " from " + before, sent >= before && sent <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void unsentEventsSurviveARestart() throws Exception {
        config.setBufferedMode(true);
        AudienceEvent first = event(EventType.ACTION);
        first.addExtraParameter("n", "1");
        first.sendEvent();
        AudienceEvent second = event(EventType.ACTION);
        second.addExtraParameter("n", "2");
        second.sendEvent();

        // A new process: the singletons are gone and the queue is read back from SharedPreferences.
        TestSingletons.reset();
        // Buffering is switched off so that the queue read back is sent at once; constructing an
        // AudienceEvent is enough to trigger the send.
        config.setBufferedMode(false);
        new AudienceEvent(context);

        Request hit = collector.awaitRequest(0, 5000);
        // The entries are compared as sets because the queue is stored as a string set, which
        // keeps no order.
        assertEquals(new HashSet<>(Arrays.asList("n=1", "n=2")), new HashSet<>(hit.params("extra")));
    }

    @Test
    public void failedHitIsRetriedThenDelivered() throws Exception {
        // The collector answers the next request with HTTP 500.
        collector.failNext(500);
        event(EventType.FULL_PAGEVIEW).sendEvent();

        Request failed = collector.awaitRequest(0, 5000);
        // The retry waits a backoff of 5 to 15 seconds.
        Request retried = collector.awaitRequest(1, 20000);
        // The retry must carry exactly the same raw query as the refused attempt.
        assertEquals(failed.rawQuery, retried.rawQuery);
    }

    @Test
    public void userTrackingDecidesCookieAndNc() throws Exception {
        event(EventType.FULL_PAGEVIEW).sendEvent();
        assertNull(collector.awaitRequest(0, 5000).query.get("nc"));
        event(EventType.FULL_PAGEVIEW).sendEvent();
        Request withCookie = collector.awaitRequest(1, 5000);
        // The second hit sends back the cookie that the collector issued in response to the first
        // one.
        assertTrue(withCookie.headers.toString(), String.valueOf(withCookie.header("Cookie")).contains(collector.cookie));
        assertNull(withCookie.query.get("nc"));

        // With tracking off, the hit carries nc=1 and no Cookie header at all.
        Config.setUserTrackingEnabled(false);
        event(EventType.FULL_PAGEVIEW).sendEvent();
        Request untracked = collector.awaitRequest(2, 5000);
        assertEquals("1", untracked.query.get("nc"));
        assertNull(untracked.header("Cookie"));
    }

    @Test
    public void missingScriptIdentifierAndPlainHttpHostAreRefused() {
        config.setScriptIdentifier(null);
        AudienceEvent event = event(EventType.FULL_PAGEVIEW);
        // A missing script identifier is only rejected when the event is sent, not when it is
        // built.
        assertThrows(IllegalArgumentException.class, event::sendEvent);
        assertThrows(IllegalArgumentException.class, () -> config.setHitCollectorHost("http://127.0.0.1:1"));
        // A plain-HTTP host is refused both on the shared config and on a single event.
        assertThrows(IllegalArgumentException.class, () -> event.setHitCollectorHost("http://127.0.0.1:1"));
    }

    private AudienceEvent event(EventType type) {
        AudienceEvent event = new AudienceEvent(context);
        event.setEventType(type);
        return event;
    }

    private void setBatteryLevel(int percent) {
        // The broadcast is sticky, so code that registers for battery changes later still receives
        // the latest level.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private Set<String> queue() {
        // Reads the persisted unsent queue. When the key is absent, the result is an empty set.
        return context.getSharedPreferences("AudienceSDK", Context.MODE_PRIVATE)
                .getStringSet("pref_unsent_tracking_list", new HashSet<>());
    }
}
