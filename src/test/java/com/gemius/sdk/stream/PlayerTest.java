/*
 * Tests the stream Player against the HitCollector HTTPS stub. setUp resets the singletons, trusts
 * the stub certificate, and builds "player1" for gemiusId on the domain app.example, bound to the
 * application context. Each test announces content with newProgram or newAd, reports playback with
 * programEvent or adEvent at given offsets, and then reads the flattened hits through awaitHits.
 * Timer-driven continue hits are produced by advancing the Robolectric main looper's clock, so no
 * real waiting is needed for them.
 */
package com.gemius.sdk.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gemius.sdk.TestSingletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.HitCollector;
import stubserver.StubHttpsServer;

/**
 * Drives the stream Player as an app does and reads the hits the local collector received: each
 * hit is its "et" plus the k=v pairs of its "extra".
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HitCollector collector;
    private Player player;

    @Before
    public void setUp() throws Exception {
        TestSingletons.reset();
        StubHttpsServer.trustStubCertificate();
        collector = new HitCollector();
        // Creating the player needs both the collector's URL and the trusted certificate, so it
        // comes last.
        player = newPlayer(collector.baseUrl());
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private Player newPlayer(String host) {
        PlayerData playerData = new PlayerData();
        playerData.setCurrentDomain("app.example");
        // Constructor arguments are the player id, the hit collector host, the identifier sent as
        // "id", and the player data. A plain-HTTP host throws IllegalArgumentException.
        Player p = new Player("player1", host, "gemiusId", playerData);
        // A deserialized player gets its context again through this same call before it sends
        // anything.
        p.setContext(context);
        return p;
    }

    private static ProgramData program() {
        ProgramData data = new ProgramData();
        data.setName("Show");
        // A duration of 600 comes back as _SCD=600 and serves as the program's length when ad
        // breaks are classified.
        data.setDuration(600);
        return data;
    }

    private static AdData ad() {
        AdData data = new AdData();
        data.setName("Spot");
        return data;
    }

    private static EventAdData adEvent(int position) {
        EventAdData data = new EventAdData();
        data.setAdPosition(position);
        // A break size of 2 comes back as _SBS=2.
        data.setBreakSize(2);
        return data;
    }

    /** Waits until the collector holds exactly {@code count} hits and returns them in order. */
    private List<Map<String, String>> awaitHits(int count) throws InterruptedException {
        List<Map<String, String>> hits = new ArrayList<>();
        // Sleeping in the update clause means each 20 ms pause falls between rounds; the deadline
        // is 30 s.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The main looper is paused under Robolectric, so idling it runs the work the Player
            // posted there.
            shadowOf(Looper.getMainLooper()).idle();
            // Hits are rebuilt from scratch each round because requests() returns every request
            // received so far.
            hits.clear();
            for (StubHttpsServer.Request request : collector.requests()) {
                List<String> types = request.params("et");
                List<String> extras = request.params("extra");
                // One request can carry several hits; the i-th "et" value belongs with the i-th
                // "extra" value.
                for (int i = 0; i < extras.size(); i++) {
                    Map<String, String> hit = new HashMap<>();
                    hit.put("et", types.get(i));
                    // Pairs are split on "|" and then at the first "=", so a value may itself
                    // contain "=". For example, "_EC=play|_SCO=10" becomes {_EC=play, _SCO=10}.
                    for (String pair : extras.get(i).split("\\|")) {
                        int eq = pair.indexOf('=');
                        hit.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                    hits.add(hit);
                }
            }
            // The loop stops at count or more hits. The assertion after it then fails if there are
            // extra hits.
            if (hits.size() >= count) break;
        }
        assertEquals(hits.toString(), count, hits.size());
        return hits;
    }

    /** Asserts key/value pairs of one hit; a null value means the key is absent. */
    private static void assertHit(Map<String, String> hit, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // get returns null for an absent key, so passing null as the expected value asserts
            // that the key is missing.
            assertEquals(pairs[i] + " in " + hit, pairs[i + 1], hit.get(pairs[i]));
        }
    }

    @Test
    public void newProgramAndNewAdSendDataHitsWithTheirMetadata() throws Exception {
        ProgramData programData = program();
        programData.setProgramType(ProgramData.ProgramType.VIDEO);
        programData.setProgramGenre(ProgramData.GENRE_SERIES);
        programData.addCustomParameter("season", "2");
        player.newProgram("p1", programData);
        AdData adData = ad();
        adData.setAdType(AdData.AdType.SPOT);
        adData.setDuration(30);
        player.newAd("a1", adData);

        List<Map<String, String>> hits = awaitHits(2);
        Map<String, String> program = hits.get(0);
        // The constructor's third argument arrives as the "id" query parameter.
        assertEquals("gemiusId", collector.requests().get(0).query.get("id"));
        assertHit(program, "et", "data", "_EC", "streamcontent", "_SP", "player1", "_SPD", "app.example",
                "_SC", "p1", "_SCT", "Show", "_SCD", "600", "_SCTE", "video", "_SCG", "3", "season", "2");
        Map<String, String> ad = hits.get(1);
        assertHit(ad, "et", "data", "_EC", "streamspot", "_SA", "a1", "_SAN", "Spot", "_SAD", "30", "_SAT", "spot");
        // The program hit and the ad hit carry the same _SPI.
        assertEquals(program.get("_SPI"), ad.get("_SPI"));
    }

    @Test
    public void playStartsTheProgramThenPlays() throws Exception {
        player.newProgram("p1", program());
        EventProgramData play = new EventProgramData();
        play.setAutoPlay(true);
        // The first PLAY is reported as programstart rather than play, with autoPlay sent as
        // _ECA=1.
        player.programEvent("p1", 0, Player.EventType.PLAY, play);
        player.programEvent("p1", 10, Player.EventType.PAUSE, new EventProgramData());
        player.programEvent("p1", 10, Player.EventType.PLAY, new EventProgramData());

        // Four hits arrive: data, programstart, pause, and play at offset 10.
        List<Map<String, String>> hits = awaitHits(4);
        assertHit(hits.get(1), "et", "stream", "_EC", "programstart", "_SCO", "0", "_ECA", "1", "_SC", "p1");
        assertHit(hits.get(3), "_EC", "play", "_SCO", "10");
    }

    @Test
    public void parameterChangeSendsContinueWithTheNewValue() throws Exception {
        player.newProgram("p1", program());
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        EventProgramData volume = new EventProgramData();
        volume.setVolume(30);
        // A volume change is sent as a continue hit with the new value under _SPVN.
        player.programEvent("p1", 5, Player.EventType.CHANGE_VOL, volume);
        EventProgramData quality = new EventProgramData();
        quality.setQuality("hd");
        player.programEvent("p1", 6, Player.EventType.CHANGE_QUAL, quality);
        player.programEvent("p1", 7, Player.EventType.PAUSE, new EventProgramData());

        // Five hits arrive: data, programstart, continue for volume, continue for quality, and
        // pause.
        List<Map<String, String>> hits = awaitHits(5);
        assertHit(hits.get(2), "_EC", "continue", "_SPVN", "30", "_SCO", "5");
        assertHit(hits.get(3), "_EC", "continue", "_SCQN", "hd");
        // From then on the new values are the player's and the program's own.
        assertHit(hits.get(4), "_SPV", "30", "_SCQ", "hd");
    }

    @Test
    public void otherEventsSendTheirNameWithOffsetAndElapsedTime() throws Exception {
        player.newProgram("p1", program());
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        // Sleeping 1.1 s makes the pause's _SED at least 1. The buffering event sent right after
        // it reads 0.
        Thread.sleep(1100);
        player.programEvent("p1", 1, Player.EventType.PAUSE, new EventProgramData());
        player.programEvent("p1", 1, Player.EventType.BUFFER, new EventProgramData());
        player.programEvent("p1", 2, Player.EventType.STOP, new EventProgramData());
        // Six hits arrive: data, programstart, pause, buffering, stop, and a fresh programstart.
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(6);
        assertHit(hits.get(2), "_EC", "pause", "_SCO", "1");
        assertTrue(hits.get(2).get("_SED"), Integer.parseInt(hits.get(2).get("_SED")) >= 1);
        assertHit(hits.get(3), "_EC", "buffering", "_SED", "0");
        assertHit(hits.get(4), "_EC", "stop", "_SCO", "2");
        // A stopped program starts anew.
        assertEquals("programstart", hits.get(5).get("_EC"));
    }

    @Test
    public void adsCarryTheirBreakTypeAndPauseTheProgram() throws Exception {
        player.newProgram("p1", program());
        player.newAd("a1", ad());
        // With a program duration of 600, an ad at offset 0 counts as a pre-roll, at 300 as a
        // mid-roll, and at 600 as a post-roll.
        player.adEvent("p1", "a1", 0, Player.EventType.PLAY, adEvent(1));
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        player.adEvent("p1", "a1", 300, Player.EventType.PLAY, adEvent(1));
        player.adEvent("p1", "a1", 300, Player.EventType.COMPLETE, new EventAdData());
        player.adEvent("p1", "a1", 600, Player.EventType.PLAY, adEvent(2));

        // Nine hits arrive: two data hits, then the ad start, the ad pause, the program start, the
        // program pause, the mid-roll start, the complete, and the post-roll start.
        List<Map<String, String>> hits = awaitHits(9);
        assertHit(hits.get(2), "_EC", "programstart", "_SBT", "pre", "_SA", "a1", "_SC", "p1", "_SAP", "1", "_SBS", "2");
        // The program's PLAY pauses the ad; after a pre-roll the program reports start.
        assertHit(hits.get(3), "_EC", "pause", "_SA", "a1");
        assertHit(hits.get(4), "_EC", "start", "_SA", null);
        // A mid-roll pauses the program first.
        assertHit(hits.get(5), "_EC", "pause", "_SA", null);
        assertHit(hits.get(6), "_EC", "start", "_SBT", "mid");
        assertEquals("complete", hits.get(7).get("_EC"));
        assertHit(hits.get(8), "_SBT", "post", "_SAP", "2");
    }

    @Test
    public void playingContentSendsContinueEveryFiveMinutes() throws Exception {
        player.newProgram("p1", program());
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        awaitHits(2);
        // Advancing the looper clock by 300 s fires the timed continue hit without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));

        assertHit(awaitHits(3).get(2), "et", "stream", "_EC", "continue", "_SC", "p1", "_SED", "0");
    }

    @Test
    public void newContentUnderAPlayingIdEndsTheOldContinueHits() throws Exception {
        player.newProgram("p1", program());
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        // p1 and a1 are announced again while they are playing. After six hits, a 300 s advance
        // then yields no continue, only the stop.
        player.newProgram("p1", program());
        player.newAd("a1", ad());
        player.adEvent("p1", "a1", 0, Player.EventType.PLAY, adEvent(1));
        player.newAd("a1", ad());
        awaitHits(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        player.programEvent("p1", 0, Player.EventType.STOP, new EventProgramData());

        assertHit(awaitHits(7).get(6), "_EC", "stop");
    }

    @Test
    public void clonedEventDataKeepsItsOwnCustomParameters() throws Exception {
        EventProgramData data = new EventProgramData();
        // The copy gets its own custom-parameter map, so adding to it leaves the original empty.
        EventProgramData copy = (EventProgramData) data.clone();
        copy.addCustomParameter("k", "v");
        assertTrue(data.getCustomParameters().isEmpty());
    }

    @Test
    public void aSavedPlayerKeepsReportingForItsPrograms() throws Exception {
        player.newProgram("p1", program());
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Player is round-tripped through Java serialization while its program is playing.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(player);
        }
        Player restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            restored = (Player) in.readObject();
        }
        // The restored player must have its context set again before it can send.
        restored.setContext(context);
        restored.programEvent("p1", 20, Player.EventType.PAUSE, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(3);
        // The pause after restoring repeats the program metadata, and its _SPI matches the hit
        // sent before saving.
        assertHit(hits.get(2), "_EC", "pause", "_SC", "p1", "_SCT", "Show", "_SCO", "20", "_SPD", "app.example",
                "_SPI", hits.get(1).get("_SPI"));
    }

    @Test
    public void eventsForUnknownContentAreDroppedAndPlainHttpIsRefused() throws Exception {
        ShadowLog.clear();
        // Events for unknown ids are only logged, so the only hits are p1's data hit and its stop.
        player.programEvent("nope", 0, Player.EventType.PLAY, new EventProgramData());
        player.newProgram("p1", program());
        player.adEvent("p1", "nope", 0, Player.EventType.PLAY, new EventAdData());
        player.programEvent("p1", 0, Player.EventType.STOP, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(2);
        assertHit(hits.get(0), "et", "data");
        assertHit(hits.get(1), "_EC", "stop");
        StringBuilder logs = new StringBuilder();
        ShadowLog.getLogs().forEach(item -> logs.append(item.msg).append('\n'));
        assertTrue(logs.toString(), logs.indexOf("Program doesn't exist") >= 0);
        assertTrue(logs.toString(), logs.indexOf("Program or ad doesn't exist") >= 0);
        // A plain-HTTP host is refused when the Player is constructed.
        assertThrows(IllegalArgumentException.class, () -> newPlayer("http://127.0.0.1:1"));
    }
}
