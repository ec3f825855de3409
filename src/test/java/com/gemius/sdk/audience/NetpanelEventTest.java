/*
 * Tests NetpanelEvent hits and NetpanelEventManager's stored queue against the HitCollector HTTPS
 * stub. setUp resets the singletons, turns tracking on, and points NetpanelConfig at the stub with
 * a script identifier and a panel user id. queueRefusedEvent makes the collector refuse one hit
 * with HTTP 500, then releases the manager so the event stays queued. That lets the tests check
 * three paths: sending after a singleton reset from SharedPreferences, sending from the same
 * stopped manager, and clearing both the in-memory and the stored queue.
 */
package com.gemius.sdk.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.gemius.sdk.Config;
import com.gemius.sdk.TestSingletons;
import com.gemius.sdk.audience.internal.NetpanelEventManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import stubserver.HitCollector;
import stubserver.StubHttpsServer.Request;

@RunWith(RobolectricTestRunner.class)
public class NetpanelEventTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NetpanelConfig config = NetpanelConfig.getSingleton();
    private HitCollector collector;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        // Tracking is set here rather than depending on whatever value another test class left
        // behind.
        Config.setUserTrackingEnabled(true);
        collector = new HitCollector();
        HitCollector.trustStubCertificate();
        config.setHitCollectorHost(collector.baseUrl());
        config.setScriptIdentifier("panel-script");
        // The panel user id travels as the X-Gemius-Netpanel header.
        config.setNetPanelUID("panel-user-7");
    }

    @After
    public void tearDown() throws Exception {
        // Let the last send finish, so no hit is left queued for a server that is gone.
        SharedPreferences prefs = context.getSharedPreferences("AudienceSDK", Context.MODE_PRIVATE);
        // Polls the stored netpanel queue for at most 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !prefs.getStringSet("netpanel_event_queue", new HashSet<>()).isEmpty(); i++) {
            Thread.sleep(20);
        }
        collector.stop();
    }

    /** Sends an event that the collector refuses once, then stops the manager's send loop. */
    private NetpanelEventManager queueRefusedEvent(String pageUrl) throws Exception {
        collector.failNext(500);
        NetpanelEvent event = new NetpanelEvent(context);
        event.setPageUrl(pageUrl);
        event.sendEvent();
        // Waiting for request 0 makes sure the refused attempt has happened before the manager is
        // released.
        collector.awaitRequest(0, 5000);
        NetpanelEventManager manager = NetpanelEventManager.getSingleton(context);
        // Once released, the manager stops sending while the event stays queued.
        manager.release();
        return manager;
    }

    @Test
    public void pageHitCarriesHrefRefPanelIdAndCustomUserAgent() throws Exception {
        NetpanelEvent event = new NetpanelEvent(context);
        event.setPageUrl("https://news.example/article?id=1");
        event.setReferrer("https://search.example/");
        event.setCustomUserAgent("PanelBrowser/3.1");
        event.sendEvent();

        Request hit = collector.awaitRequest(0, 5000);
        assertEquals("/redot.gif", hit.path);
        // The "l" value is pinned as the SDK sends it for netpanel hits.
        assertEquals("111", hit.query.get("l"));
        assertEquals("panel-script", hit.query.get("id"));
        assertEquals("https://news.example/article?id=1", hit.query.get("href"));
        assertEquals("https://search.example/", hit.query.get("ref"));
        assertEquals("panel-user-7", hit.header("X-Gemius-Netpanel"));
        // The custom user agent only has to be the prefix of the header.
        assertTrue(hit.header("User-Agent"), hit.header("User-Agent").startsWith("PanelBrowser/3.1"));
    }

    @Test
    public void sendBufferedEventsSendsEventsStoredBefore() throws Exception {
        // The process dies while backing off; the next one finds the event in SharedPreferences.
        queueRefusedEvent("https://news.example/stored");
        TestSingletons.reset();
        // Request 1 follows the refused request 0. After the reset, it can only come from the
        // queue stored in SharedPreferences.
        NetpanelConfig.sendBufferedEvents(context);

        assertEquals("https://news.example/stored", collector.awaitRequest(1, 5000).query.get("href"));
    }

    @Test
    public void sendBufferedEventsSendsWhatAStoppedManagerHolds() throws Exception {
        queueRefusedEvent("https://news.example/held");

        // The same manager keeps the event; its stopped send may first end a backoff of up to 15 s.
        for (int i = 0; i < 40 && collector.requests().size() < 2; i++) {
            NetpanelConfig.sendBufferedEvents(context);
            Thread.sleep(500);
        }
        // The stored page URL comes back as "href" on the second request.
        assertEquals("https://news.example/held", collector.awaitRequest(1, 1000).query.get("href"));
    }

    @Test
    public void clearQueueAlsoClearsTheStoredQueue() throws Exception {
        // clearQueue is called on the released manager that still holds the refused event.
        queueRefusedEvent("https://news.example/cleared").clearQueue();

        SharedPreferences prefs = context.getSharedPreferences("AudienceSDK", Context.MODE_PRIVATE);
        // The stored set is already empty right after clearQueue returns.
        assertTrue(prefs.getStringSet("netpanel_event_queue", new HashSet<>()).isEmpty());
    }
}
