/*
 * Robolectric test that drives ExampleActivity against local HitCollector and AdServer HTTPS
 * servers and then prints what they saw. The test polls the main looper until each ad's
 * AdOceanWebView exists. It then signals mraid.js as loaded and reports the page as finished by
 * hand. The billboard page is finished first; only then does the test wait for the activity the
 * full-screen ad starts, build it and finish its page. Finally it drains the looper and prints.
 * Both servers are stopped in finally, even when a step throws.
 */
package com.gemius.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.gemius.sdk.adocean.AdActivity;
import com.gemius.sdk.adocean.internal.billboard.BillboardAdView;
import com.gemius.sdk.adocean.internal.common.webview.AdOceanWebView;
import com.gemius.sdk.adocean.internal.mraid.JsMraidController;
import com.gemius.sdk.adocean.internal.renderer.AdRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.AdServer;
import stubserver.HitCollector;
import stubserver.StubHttpsServer;

/**
 * The host of the example: Robolectric runs ExampleActivity against the hit collector and ad server
 * stand-ins, finishes the ad pages its WebView does not render, and prints what the stand-ins
 * received and the ad callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Done before the servers start and before the activity makes any HTTPS request.
        StubHttpsServer.trustStubCertificate();
        HitCollector hitCollector = new HitCollector();
        AdServer adServer = new AdServer();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra("hitCollector", hitCollector.baseUrl())
                    .putExtra("adServer", adServer.baseUrl());
            // setup() runs the activity through onCreate, onStart and onResume, so the hits and ad
            // loads have already been started when it returns.
            Activity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            // the billboard's WebView joins the layout only once its page has loaded
            Field renderer = BillboardAdView.class.getDeclaredField("adRenderer");
            // adRenderer is private in BillboardAdView, so it is read by reflection; the loop
            // below treats null as not yet created.
            renderer.setAccessible(true);
            View billboardView = null;
            // Up to 100 passes, each a 100 ms real sleep plus one simulated second on the main
            // looper, until the renderer exposes its view; if it never does, billboardView stays
            // null.
            for (int i = 0; i < 100 && billboardView == null; i++) {
                runLooper();
                Object adRenderer = renderer.get(((ExampleActivity) activity).billboard);
                billboardView = adRenderer == null ? null : ((AdRenderer) adRenderer).getAdView();
            }
            // find walks down from the renderer's view to the AdOceanWebView inside it.
            finishPage(find(billboardView), adServer);
            // Robolectric records a started activity's intent instead of launching it, so the test
            // polls for the intent and builds AdActivity from it itself.
            Intent started = shadowOf(activity).getNextStartedActivity();
            for (int i = 0; i < 100 && started == null; i++) {
                runLooper();
                started = shadowOf(activity).getNextStartedActivity();
            }
            Activity adActivity = Robolectric.buildActivity(AdActivity.class, started).setup().get();
            AdOceanWebView adPage = null;
            for (int i = 0; i < 100 && adPage == null; i++) {
                runLooper();
                adPage = find(adActivity.getWindow().getDecorView());
            }
            finishPage(adPage, adServer);
            // Twenty more passes let the last hits and callbacks go out before the servers'
            // request lists and the log are printed.
            for (int i = 0; i < 20; i++) {
                runLooper();
            }
            print("Hit collector", hitCollector);
            print("Ad server", adServer);
            System.out.println("== Ad callbacks");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
                System.out.println(item.msg);
            }
        } finally {
            hitCollector.stop();
            adServer.stop();
        }
    }

    /**
     * The real sleep gives the servers' and SDK's background threads time to work; idleFor then
     * runs main-looper tasks that fall due within one simulated second.
     */
    private static void runLooper() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page's mraid.js announces itself and the page finishes loading. */
    private static void finishPage(AdOceanWebView webView, AdServer adServer) throws InterruptedException {
        ((JsMraidController) shadowOf(webView).getJavascriptInterface("MraidController")).mraidJsLoaded();
        // The ad server's base URL with a trailing slash is reported as the finished page, after
        // the mraid.js signal above.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, adServer.baseUrl() + "/");
        runLooper();
    }

    /**
     * Depth-first search of the view tree that returns the first AdOceanWebView found; a null view
     * or a tree without one gives null, since instanceof is false for null.
     */
    private static AdOceanWebView find(View view) {
        if (view instanceof AdOceanWebView) {
            return (AdOceanWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdOceanWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Prints each request's method and path, then each query parameter URL-decoded as UTF-8 on its
     * own line; e.g. "a=1&b=x%20y" prints "a=1" and "b=x y", and a request without a query prints
     * no parameter lines.
     */
    private static void print(String title, StubHttpsServer server) {
        System.out.println("== " + title + " received");
        for (StubHttpsServer.Request request : server.requests()) {
            System.out.println(request.method + " " + request.path);
            // a batched hit repeats its parameters, one event after another
            for (String parameter : request.rawQuery == null ? new String[0] : request.rawQuery.split("&")) {
                System.out.println("    " + URLDecoder.decode(parameter, StandardCharsets.UTF_8));
            }
        }
    }
}
