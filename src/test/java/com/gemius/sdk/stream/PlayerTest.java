package com.gemius.sdk.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        player = newPlayer(collector.baseUrl());
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    private Player newPlayer(String host) {
        PlayerData playerData = new PlayerData();
        playerData.setCurrentDomain("app.example");
        Player p = new Player("player1", host, "gemiusId", playerData);
        p.setContext(context);
        return p;
    }

    private static ProgramData program(int duration) {
        ProgramData data = new ProgramData();
        data.setName("Show");
        data.setDuration(duration);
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
        data.setBreakSize(2);
        return data;
    }

    /** Waits until the collector holds exactly {@code count} hits and returns them in order. */
    private List<Map<String, String>> awaitHits(int count) throws InterruptedException {
        List<Map<String, String>> hits = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            hits.clear();
            for (StubHttpsServer.Request request : collector.requests()) {
                List<String> types = request.params("et");
                List<String> extras = request.params("extra");
                for (int i = 0; i < extras.size(); i++) {
                    Map<String, String> hit = new HashMap<>();
                    hit.put("et", types.get(i));
                    for (String pair : extras.get(i).split("\\|")) {
                        int eq = pair.indexOf('=');
                        hit.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                    hits.add(hit);
                }
            }
            if (hits.size() >= count) break;
        }
        assertEquals(hits.toString(), count, hits.size());
        return hits;
    }

    @Test
    public void newProgramAndNewAdSendDataHitsWithTheirMetadata() throws Exception {
        ProgramData programData = program(600);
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
        assertEquals("gemiusId", collector.requests().get(0).query.get("id"));
        assertEquals("data", program.get("et"));
        assertEquals("streamcontent", program.get("_EC"));
        assertEquals("player1", program.get("_SP"));
        assertEquals("app.example", program.get("_SPD"));
        assertEquals("p1", program.get("_SC"));
        assertEquals("Show", program.get("_SCT"));
        assertEquals("600", program.get("_SCD"));
        assertEquals("video", program.get("_SCTE"));
        assertEquals("3", program.get("_SCG"));
        assertEquals("2", program.get("season"));
        Map<String, String> ad = hits.get(1);
        assertEquals("data", ad.get("et"));
        assertEquals("streamspot", ad.get("_EC"));
        assertEquals("a1", ad.get("_SA"));
        assertEquals("Spot", ad.get("_SAN"));
        assertEquals("30", ad.get("_SAD"));
        assertEquals("spot", ad.get("_SAT"));
        assertEquals(program.get("_SPI"), ad.get("_SPI"));
    }

    @Test
    public void playStartsTheProgramThenPlays() throws Exception {
        player.newProgram("p1", program(600));
        EventProgramData play = new EventProgramData();
        play.setAutoPlay(true);
        player.programEvent("p1", 0, Player.EventType.PLAY, play);
        player.programEvent("p1", 10, Player.EventType.PAUSE, new EventProgramData());
        player.programEvent("p1", 10, Player.EventType.PLAY, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(4);
        assertEquals("stream", hits.get(1).get("et"));
        assertEquals("programstart", hits.get(1).get("_EC"));
        assertEquals("0", hits.get(1).get("_SCO"));
        assertEquals("1", hits.get(1).get("_ECA"));
        assertEquals("p1", hits.get(1).get("_SC"));
        assertEquals("play", hits.get(3).get("_EC"));
        assertEquals("10", hits.get(3).get("_SCO"));
    }

    @Test
    public void parameterChangeSendsContinueWithTheNewValue() throws Exception {
        player.newProgram("p1", program(600));
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        EventProgramData volume = new EventProgramData();
        volume.setVolume(30);
        player.programEvent("p1", 5, Player.EventType.CHANGE_VOL, volume);
        EventProgramData quality = new EventProgramData();
        quality.setQuality("hd");
        player.programEvent("p1", 6, Player.EventType.CHANGE_QUAL, quality);
        player.programEvent("p1", 7, Player.EventType.PAUSE, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(5);
        assertEquals("continue", hits.get(2).get("_EC"));
        assertEquals("30", hits.get(2).get("_SPVN"));
        assertEquals("5", hits.get(2).get("_SCO"));
        assertEquals("continue", hits.get(3).get("_EC"));
        assertEquals("hd", hits.get(3).get("_SCQN"));
        // From then on the new values are the player's and the program's own.
        assertEquals("30", hits.get(4).get("_SPV"));
        assertEquals("hd", hits.get(4).get("_SCQ"));
    }

    @Test
    public void otherEventsSendTheirNameWithOffsetAndElapsedTime() throws Exception {
        player.newProgram("p1", program(600));
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        Thread.sleep(1100);
        player.programEvent("p1", 1, Player.EventType.PAUSE, new EventProgramData());
        player.programEvent("p1", 1, Player.EventType.BUFFER, new EventProgramData());
        player.programEvent("p1", 2, Player.EventType.STOP, new EventProgramData());
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(6);
        assertEquals("pause", hits.get(2).get("_EC"));
        assertEquals("1", hits.get(2).get("_SCO"));
        assertTrue(hits.get(2).get("_SED"), Integer.parseInt(hits.get(2).get("_SED")) >= 1);
        assertEquals("buffering", hits.get(3).get("_EC"));
        assertEquals("0", hits.get(3).get("_SED"));
        assertEquals("stop", hits.get(4).get("_EC"));
        assertEquals("2", hits.get(4).get("_SCO"));
        // A stopped program starts anew.
        assertEquals("programstart", hits.get(5).get("_EC"));
    }

    @Test
    public void adsCarryTheirBreakTypeAndPauseTheProgram() throws Exception {
        player.newProgram("p1", program(600));
        player.newAd("a1", ad());
        player.adEvent("p1", "a1", 0, Player.EventType.PLAY, adEvent(1));
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        player.adEvent("p1", "a1", 300, Player.EventType.PLAY, adEvent(1));
        player.adEvent("p1", "a1", 300, Player.EventType.COMPLETE, new EventAdData());
        player.adEvent("p1", "a1", 600, Player.EventType.PLAY, adEvent(2));

        List<Map<String, String>> hits = awaitHits(9);
        Map<String, String> preRoll = hits.get(2);
        assertEquals("programstart", preRoll.get("_EC"));
        assertEquals("pre", preRoll.get("_SBT"));
        assertEquals("a1", preRoll.get("_SA"));
        assertEquals("p1", preRoll.get("_SC"));
        assertEquals("1", preRoll.get("_SAP"));
        assertEquals("2", preRoll.get("_SBS"));
        // The program's PLAY pauses the ad; after a pre-roll the program reports start.
        assertEquals("pause", hits.get(3).get("_EC"));
        assertEquals("a1", hits.get(3).get("_SA"));
        assertEquals("start", hits.get(4).get("_EC"));
        assertFalse(hits.get(4).containsKey("_SA"));
        // A mid-roll pauses the program first.
        assertEquals("pause", hits.get(5).get("_EC"));
        assertFalse(hits.get(5).containsKey("_SA"));
        assertEquals("start", hits.get(6).get("_EC"));
        assertEquals("mid", hits.get(6).get("_SBT"));
        assertEquals("complete", hits.get(7).get("_EC"));
        assertEquals("post", hits.get(8).get("_SBT"));
        assertEquals("2", hits.get(8).get("_SAP"));
    }

    @Test
    public void playingContentSendsContinueEveryFiveMinutes() throws Exception {
        player.newProgram("p1", program(600));
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        awaitHits(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));

        Map<String, String> heartbeat = awaitHits(3).get(2);
        assertEquals("stream", heartbeat.get("et"));
        assertEquals("continue", heartbeat.get("_EC"));
        assertEquals("p1", heartbeat.get("_SC"));
        assertEquals("0", heartbeat.get("_SED"));
    }

    @Test
    public void aSavedPlayerKeepsReportingForItsPrograms() throws Exception {
        player.newProgram("p1", program(600));
        player.programEvent("p1", 0, Player.EventType.PLAY, new EventProgramData());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(player);
        }
        Player restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            restored = (Player) in.readObject();
        }
        restored.setContext(context);
        restored.programEvent("p1", 20, Player.EventType.PAUSE, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(3);
        assertEquals("pause", hits.get(2).get("_EC"));
        assertEquals("p1", hits.get(2).get("_SC"));
        assertEquals("Show", hits.get(2).get("_SCT"));
        assertEquals(hits.get(1).get("_SPI"), hits.get(2).get("_SPI"));
        assertEquals("app.example", hits.get(2).get("_SPD"));
    }

    @Test
    public void eventsForUnknownContentAreDroppedAndPlainHttpIsRefused() throws Exception {
        ShadowLog.clear();
        player.programEvent("nope", 0, Player.EventType.PLAY, new EventProgramData());
        player.newProgram("p1", program(600));
        player.adEvent("p1", "nope", 0, Player.EventType.PLAY, new EventAdData());
        player.programEvent("p1", 0, Player.EventType.STOP, new EventProgramData());

        List<Map<String, String>> hits = awaitHits(2);
        assertEquals("data", hits.get(0).get("et"));
        assertEquals("stop", hits.get(1).get("_EC"));
        StringBuilder logs = new StringBuilder();
        ShadowLog.getLogs().forEach(item -> logs.append(item.msg).append('\n'));
        assertTrue(logs.toString(), logs.indexOf("Program doesn't exist") >= 0);
        assertTrue(logs.toString(), logs.indexOf("Program or ad doesn't exist") >= 0);
        assertThrows(IllegalArgumentException.class, () -> newPlayer("http://127.0.0.1:1"));
    }
}
