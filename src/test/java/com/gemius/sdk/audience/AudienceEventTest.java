package com.gemius.sdk.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.TestSingletons;
import com.gemius.sdk.audience.internal.UtilsAudience;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubserver.HitCollector;
import stubserver.StubHttpsServer.Request;

@RunWith(RobolectricTestRunner.class)
public class AudienceEventTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudienceConfig config = AudienceConfig.getSingleton();
    private HitCollector collector;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        Field prefs = UtilsAudience.class.getDeclaredField("mSharedPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        config.setBufferedMode(false);
        config.setPowerSavingMode(false);
        config.setBufferFlushInterval(0);
        Config.setUserTrackingEnabled(true);
        collector = new HitCollector();
        HitCollector.trustStubCertificate();
        config.setHitCollectorHost(collector.baseUrl());
        config.setScriptIdentifier("script1");
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    @Test
    public void immediateEventIsSentAtOnce() throws Exception {
        AudienceEvent event = new AudienceEvent(context);
        event.setEventType(BaseEvent.EventType.ACTION);
        event.addExtraParameter("k", "v");
        event.sendEvent();

        Request hit = collector.awaitRequest(0, 5000);
        System.out.println(hit + " " + hit.headers);
        assertEquals("/redot.gif", hit.path);
    }
}
