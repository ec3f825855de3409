/*
 * Runs the MobilePlugin service under Robolectric against a local HTTPS server that records each
 * request's path and query and its Cookie header, and that answers every request with a numbered
 * Gid cookie. Each test builds the service from an intent and calls onHandleIntent itself, then
 * checks the recorded requests. The tests cover a hit built from intent extras, the same hit built
 * from stored preferences, cookies carried across calls and across instances, and inputs that must
 * send nothing.
 */
package com.gemius.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubHttpsServer;

/**
 * Runs MobilePlugin as the platform does against an https server on 127.0.0.1:443 (the stand-in
 * certificate names test.hit.gemius.pl); the surefire hosts file resolves test.hit.gemius.pl
 * (prefix "test") there.
 */
@RunWith(RobolectricTestRunner.class)
public class MobilePluginTest {

    /**
     * Expected path and query: id is the IDENTIFIER extra, sarg is the ANDROID_ID set in setUp,
     * and extra is the EXTRAPARAMS value "a=1|b=2" URL-encoded, with '=' as %3D and '|' as %7C.
     */
    private static final String HIT = "/redot.gif?l=60&id=abc.XYZ&sarg=device1&screen=320x470"
            + "&col=32&fv=-&extra=a%3D1%7Cb%3D2";

    private final Context context = RuntimeEnvironment.getApplication();
    /** Path and query of each request, then its Cookie header. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Runs parallel to requests: entry i is the Cookie header of request i, or null when the
     * request carried none.
     */
    private final List<String> cookies = Collections.synchronizedList(new ArrayList<>());
    private StubHttpsServer server;

    @Before
    public void setUp() throws Exception {
        // Gives the device id a known value, so the sarg parameter in HIT is predictable.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        server = new StubHttpsServer(443) {
            @Override
            protected void handle(HttpExchange exchange, Request request) throws IOException {
                requests.add(request.path + "?" + request.rawQuery);
                cookies.add(request.header("Cookie"));
                // The value is numbered after the request is added: the first response sets Gid=v1
                // and the second Gid=v2, so a later request shows which response it carried.
                exchange.getResponseHeaders().add("Set-Cookie", "Gid=v" + requests.size() + "; Path=/");
                send(exchange, 200, null, "GIF89a".getBytes());
            }
        };
        // Without trusting the server's certificate, the HTTPS connection would fail and no
        // request would be recorded.
        StubHttpsServer.trustStubCertificate();
    }

    @After
    public void tearDown() {
        // Stops the server so that port 443 is free for the next test's server.
        server.stop();
    }

    private Intent intent(String prefix, String ident, String extra) {
        Intent intent = new Intent(context, MobilePlugin.class);
        // A null argument leaves that extra out, which the mistake cases and the preferences test
        // rely on.
        if (prefix != null) intent.putExtra(MobilePlugin.SERVERPREFIX, prefix);
        if (ident != null) intent.putExtra(MobilePlugin.IDENTIFIER, ident);
        if (extra != null) intent.putExtra(MobilePlugin.EXTRAPARAMS, extra);
        return intent;
    }

    private MobilePlugin newService(Intent intent) throws Exception {
        // create() runs onCreate only. Tests then call onHandleIntent on the test thread, and the
        // assertions read the recorded requests right after each call.
        return Robolectric.buildService(MobilePlugin.class, intent).create().get();
    }

    @Test
    public void extrasSendOneHitAndCookiesComeBackAlsoFromANewInstance() throws Exception {
        Intent intent = intent("test", "abc.XYZ", "a=1|b=2");
        MobilePlugin service = newService(intent);
        service.onHandleIntent(intent);
        assertEquals(List.of(HIT), requests);
        // The first request has no cookie yet.
        assertNull(cookies.get(0));

        service.onHandleIntent(intent);
        // The second request returns the cookie set by the first response.
        assertEquals("Gid=v1", cookies.get(1));

        // A fresh instance sends Gid=v2, the value from the second response, so the cookie
        // outlives the service instance.
        newService(intent).onHandleIntent(intent);
        assertEquals(3, requests.size());
        assertEquals("Gid=v2", cookies.get(2));
    }

    @Test
    public void valuesFromPreferencesSendTheSameHit() throws Exception {
        // commit writes synchronously, so the values are stored before the service reads them.
        context.getSharedPreferences(MobilePlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(MobilePlugin.SERVERPREFIX, "test")
                .putString(MobilePlugin.IDENTIFIER, "abc.XYZ")
                .putString(MobilePlugin.EXTRAPARAMS, "a=1|b=2")
                .commit();
        // No extras are given, so the prefix, identifier and parameters must all come from the
        // preferences written above.
        Intent intent = intent(null, null, null);
        newService(intent).onHandleIntent(intent);
        assertEquals(List.of(HIT), requests);
    }

    @Test
    public void mistakesMakeNoRequest() throws Exception {
        // In order: no prefix, no identifier, and two prefixes that give a whole host instead of a
        // prefix.
        Intent[] mistakes = {
                intent(null, "abc.XYZ", null),
                intent("test", null, null),
                // both would reach the server at test.hit.gemius.pl:443 without the host check
                intent("test.hit.gemius.pl:443/", "abc.XYZ", null),
                intent("test.hit.gemius.pl/", "abc.XYZ", null),
        };
        for (Intent intent : mistakes) {
            newService(intent).onHandleIntent(intent);
        }
        // The recorded requests are the failure message, so a stray request is shown.
        assertTrue(requests.toString(), requests.isEmpty());
    }
}
