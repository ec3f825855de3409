/*
 * Sets up the SDK from the intent's hitCollector and adServer hosts, then uses each module once in
 * onCreate. It sends an Audience page view and a Netpanel event, runs a stream Player through an
 * ad and a program, and loads a billboard and a full-screen ad. GemiusSdk.init runs before every
 * config setter and event here, and the config singletons are set before any event is sent. Both
 * ads report through LoggingListener, whose lines all carry TAG.
 */
package com.gemius.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.gemius.sdk.GemiusSdk;
import com.gemius.sdk.adocean.AdOceanConfig;
import com.gemius.sdk.adocean.AdStateListener;
import com.gemius.sdk.adocean.BillboardAd;
import com.gemius.sdk.adocean.FullScreenAd;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.audience.NetpanelConfig;
import com.gemius.sdk.audience.NetpanelEvent;
import com.gemius.sdk.stream.AdData;
import com.gemius.sdk.stream.EventAdData;
import com.gemius.sdk.stream.EventProgramData;
import com.gemius.sdk.stream.Player;
import com.gemius.sdk.stream.PlayerData;
import com.gemius.sdk.stream.ProgramData;

import java.util.Collections;

/**
 * An app's activity using the library: the hit collector and ad server hosts come in the intent
 * extras "hitCollector" and "adServer".
 */
public class ExampleActivity extends Activity {

    /**
     * ExampleRun reads the Robolectric log for this tag to print the ad callbacks, so every
     * LoggingListener line must use it.
     */
    public static final String TAG = "Example";

    /**
     * ExampleRun reads this field directly to reach the billboard's renderer and its rendered
     * view.
     */
    BillboardAd billboard;
    FullScreenAd fullScreenAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String hitCollector = getIntent().getStringExtra("hitCollector");
        GemiusSdk.init(this);
        // Audience and Netpanel send to the same host taken from the intent, each under its own
        // script identifier.
        AudienceConfig.getSingleton().setHitCollectorHost(hitCollector);
        AudienceConfig.getSingleton().setScriptIdentifier("exampleScript");
        NetpanelConfig.getSingleton().setHitCollectorHost(hitCollector);
        NetpanelConfig.getSingleton().setScriptIdentifier("exampleNetpanel");
        AdOceanConfig.setEmitterHost(getIntent().getStringExtra("adServer"));

        AudienceEvent event = new AudienceEvent(this);
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.addExtraParameter("screen", "home");
        event.sendEvent();

        NetpanelEvent netpanelEvent = new NetpanelEvent(this);
        netpanelEvent.setPageUrl("https://app.example/home");
        netpanelEvent.setReferrer("https://app.example/start");
        netpanelEvent.sendEvent();

        // The same hit collector host from the intent is handed to the player as well.
        Player player = new Player("examplePlayer", hitCollector, "exampleStream", new PlayerData());
        player.setContext(this);
        ProgramData program = new ProgramData();
        program.setName("Example show");
        // The program's COMPLETE event below is sent at offset 60, equal to this duration, while
        // its PLAY is at 0.
        program.setDuration(60);
        player.newProgram("program1", program);
        AdData ad = new AdData();
        ad.setName("Example spot");
        ad.setDuration(15);
        // Program and ad are registered under the ids "program1" and "ad1" before the events below
        // refer to them by those ids.
        player.newAd("ad1", ad);
        // The ad plays and completes at offset 0, before any program event is sent.
        player.adEvent("program1", "ad1", 0, Player.EventType.PLAY, new EventAdData());
        player.adEvent("program1", "ad1", 0, Player.EventType.COMPLETE, new EventAdData());
        player.programEvent("program1", 0, Player.EventType.PLAY, new EventProgramData());
        player.programEvent("program1", 60, Player.EventType.COMPLETE, new EventProgramData());

        LinearLayout layout = new LinearLayout(this);
        billboard = new BillboardAd(this, "billboard1");
        billboard.setKeywords(Collections.singletonList("example"));
        billboard.setAdStateListener(new LoggingListener("BillboardAd"));
        layout.addView(billboard);
        // The layout holding the billboard becomes the content view before load is called on it.
        setContentView(layout);
        billboard.load();

        fullScreenAd = new FullScreenAd(this, "interstitial1");
        fullScreenAd.setAdStateListener(new LoggingListener("FullScreenAd"));
        fullScreenAd.load();
        // open is called in the same onCreate right after load; ExampleRun then waits for the
        // activity this starts.
        fullScreenAd.open();
    }

    /**
     * Logs each ad state callback under TAG with the ad's name in front, e.g.
     * "BillboardAd.onAdReady true" or "FullScreenAd.onAdClosed".
     */
    private static final class LoggingListener implements AdStateListener {
        private final String ad;

        LoggingListener(String ad) {
            this.ad = ad;
        }

        @Override
        public void onFail(Throwable th) {
            Log.i(TAG, ad + ".onFail " + th);
        }

        @Override
        public void onAdReady(boolean hasAd) {
            Log.i(TAG, ad + ".onAdReady " + hasAd);
        }

        @Override
        public void onContentReady() {
            Log.i(TAG, ad + ".onContentReady");
        }

        @Override
        public void onAdClosed() {
            Log.i(TAG, ad + ".onAdClosed");
        }
    }
}
