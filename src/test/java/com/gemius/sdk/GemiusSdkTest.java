/*
 * Robolectric tests of the public GemiusSdk and Config entry points against the real Dependencies
 * graph: single initialization, the logging switch, clearing and restoring tracking cookies, hit
 * domain parsing, network watching without permission, app info in user agents, and error reports
 * written by ACRA. Each test starts from cleared singletons, and tearDown puts back the two static
 * switches that tests flip. Tests that wait on background work poll in bounded sleep loops and
 * idle the main looper on each pass, so that work posted there can run.
 */
package com.gemius.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.communication.cookie.CookieHelper;
import com.gemius.sdk.internal.config.CookieHelperConfig;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.utils.network.NetworkCallbackNetworkInfoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GemiusSdkTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the process-wide Dependencies and related instances, so init builds a graph
        // around this test's application; initBuildsTheCoreOnce asserts that the graph holds
        // exactly this context.
        TestSingletons.reset();
    }

    @After
    public void tearDown() {
        // These settings are static and would otherwise carry over into the next test;
        // loggingFollowsTheSetting turns logging on, and disableCookies turns tracking off.
        Config.setLoggingEnabled(false);
        Config.setUserTrackingEnabled(true);
    }

    @Test
    public void initBuildsTheCoreOnce() {
        GemiusSdk.init(context);
        Dependencies first = Dependencies.get();
        // A second init must return the graph built by the first one, not a new one.
        GemiusSdk.init(context);
        assertSame(first, Dependencies.get());
        assertSame(context, first.getAppContext());
    }

    @Test
    public void loggingFollowsTheSetting() {
        // Exactly one log line is expected afterwards: the message logged before logging is
        // enabled must be dropped, not buffered.
        ShadowLog.clear();
        SDKLog.i("Test", "hidden");
        Config.setLoggingEnabled(true);
        SDKLog.i("Test", "shown");
        assertEquals(1, ShadowLog.getLogs().size());
        assertTrue(ShadowLog.getLogs().get(0).msg.contains("shown"));
    }

    @Test
    public void trackingCookiesAreClearedAndTrackingTurnedOffAndOn() throws Exception {
        CookieHelper cookies = Dependencies.init(context).getCookieHelper();
        URI uri = URI.create("https://hit.example.test/");
        cookies.put(uri, Collections.singletonList(new HttpCookie("id", "1")));
        assertEquals(1, cookies.get(uri).size());
        // The cookie stored just before must be gone from the store for the same URI.
        Config.clearTrackingCookies(context);
        assertTrue(cookies.get(uri).isEmpty());

        cookies.put(uri, Collections.singletonList(new HttpCookie("id", "2")));
        // disableCookies both switches tracking off and empties the store, as the next two
        // assertions check.
        Config.disableCookies(context);
        assertFalse(Config.isUserTrackingEnabled());
        assertTrue(cookies.get(uri).isEmpty());
        Config.enableCookies();
        assertTrue(Config.isUserTrackingEnabled());
    }

    @Test
    public void restoredTrackingCookiesKeepValuesWithEqualsSignsOrEmpty() throws Exception {
        CookieHelper cookies = Dependencies.init(context).getCookieHelper();
        URI hit = URI.create("https://hit.gemius.pl/");
        // One value contains '=' and one is empty: after the clear and restore, "Gid=YWI=" must
        // still split at its first '=' into the name Gid and the value "YWI=", and "Gempty=" must
        // keep an empty value.
        cookies.put(hit, Collections.singletonMap("Set-Cookie", Arrays.asList("Gid=YWI=", "Gempty=")));
        cookies.clearAndRestoreTrackingCookies();
        List<String> restored = new ArrayList<>();
        for (HttpCookie cookie : cookies.get(hit)) restored.add(cookie.getName() + "=" + cookie.getValue());
        // Sorted because the order get returns is not fixed; "Gempty" sorts before "Gid" since 'e'
        // comes before 'i'.
        Collections.sort(restored);
        assertEquals(Arrays.asList("Gempty=", "Gid=YWI="), restored);
    }

    @Test
    public void aHitDomainWithoutSchemeKeepsItsHost() {
        CookieHelperConfig config = new CookieHelperConfig();
        // A value without a scheme must keep its host, and the hit domain gains the http scheme.
        config.setHitDomain("hit.example.test", true);
        assertEquals(URI.create("http://hit.example.test"), config.getHitDomain());
    }

    @Test
    public void networkWatchWithoutPermissionStopsQuietly() {
        // With strict unregistration, unregistering a callback that was never registered throws.
        // The test has no assertion: it passes only when enable, with the permission denied, and
        // the matching disable both return without throwing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setStrictUnregistration(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        NetworkCallbackNetworkInfoProvider provider = new NetworkCallbackNetworkInfoProvider();
        provider.enable(context);
        provider.disable(context);
    }

    @Test
    public void appInfoShowsInTheUserAgents() throws Exception {
        // The app name is stripped to "MyApp": the space and the '!' do not appear in the stored
        // value.
        Config.setAppInfo("My App!", "1.2");
        assertEquals("MyApp/1.2", Config.getAppInfo());

        String blocking = Config.getSdkUserAgent(context);
        // The agent is passed as the failure message, so a mismatch prints it.
        assertTrue(blocking, blocking.contains(" MyApp/1.2 "));

        final String[] async = new String[1];
        // The asynchronous overload reports through a callback. The loop waits up to 100 passes of
        // 20 ms, about 2 s, and idles the main looper so a callback posted there can run.
        Config.getSdkUserAgent(context, userAgent -> async[0] = userAgent);
        for (int i = 0; i < 100 && async[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(blocking, async[0]);
        assertTrue(Config.getUA4WebView(context).contains(" MyApp/1.2 "));
    }

    @Test
    public void versionAndSenderProcess() {
        assertEquals("2.0.7", Config.getSdkVersion());
        // Robolectric runs the tests in the app's own process, so the process is expected not to
        // be the error-reporting sender.
        assertFalse(Config.isErrorReportingSenderProcess(context));
    }

    @Test
    public void errorReachesAcraWithSdkVersionFields() throws Exception {
        // ACRA writes the report off the test thread. The loop checks up to 200 times, 20 ms
        // apart, searching the app data directory (the parent of the files directory) for a
        // ".stacktrace" file.
        Dependencies.init(context).getErrorReporter().reportNonFatalError(new IllegalStateException("boom"));
        File report = null;
        for (int i = 0; i < 200 && report == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            report = findReport(context.getFilesDir().getParentFile());
            if (report == null) Thread.sleep(20);
        }
        assertNotNull("no ACRA report written", report);
        // The report is JSON; its version fields, package name and stack trace are checked against
        // the SDK's own values.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
        assertEquals("2.0.7", json.getString("APP_VERSION_NAME"));
        assertEquals("200007", json.getString("APP_VERSION_CODE"));
        assertEquals("com.gemius.sdk", json.getString("PACKAGE_NAME"));
        assertTrue(json.getString("STACK_TRACE").contains("boom"));
    }

    /**
     * Depth-first search that returns the first ".stacktrace" file found; listFiles returns null
     * for a directory it cannot read, which counts as no match.
     */
    private static File findReport(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isDirectory()) {
                File found = findReport(f);
                if (found != null) return found;
            } else if (f.getName().endsWith(".stacktrace")) {
                return f;
            }
        }
        return null;
    }
}
