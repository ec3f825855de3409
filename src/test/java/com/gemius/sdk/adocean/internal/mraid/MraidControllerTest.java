/*
 * Builds a billboard ad whose HTML only loads mraid.js, renders it with AdOceanBannerAdRenderer
 * and the default controller factory, and attaches the view to an activity. The tests then call
 * the JsMraidController as the page would and check both the host callbacks and the scripts
 * evaluated in the WebView. pageScripts runs the main looper one task at a time and spots each new
 * evaluation by its callback object. setUp drains the tasks queued while the renderer is built, so
 * a test sees only the scripts its own calls cause.
 */
package com.gemius.sdk.adocean.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.gemius.sdk.adocean.internal.billboard.AdOceanBannerAdRenderer;
import com.gemius.sdk.adocean.internal.common.AdDescriptor;
import com.gemius.sdk.adocean.internal.common.AdType;
import com.gemius.sdk.adocean.internal.common.webview.AdOceanWebView;
import com.gemius.sdk.adocean.internal.communication.dto.AdRequest;
import com.gemius.sdk.adocean.internal.communication.dto.AdResponse;
import com.gemius.sdk.internal.Dependencies;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Drives the controller of a billboard ad, built by {@link AdOceanBannerAdRenderer} as the program
 * builds it, through the object the page sees as {@code MraidController}, and reads what reaches
 * the page from the WebView's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidControllerTest {

    /**
     * Host callbacks in arrival order, e.g. "open <url> <opened>".
     */
    private final List<String> hostCalls = new ArrayList<>();
    private Activity activity;
    private AdOceanBannerAdRenderer renderer;
    private AdOceanWebView webView;
    private JsMraidController page;
    /**
     * Callback of the last evaluation seen, compared by identity to detect a new one.
     */
    private Object lastEvaluation;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdResponse.Builder response = new AdResponse.Builder();
        response.setType(AdType.BILLBOARD);
        // The creative is only a script tag, so nothing but mraid.js drives the page.
        response.setData("<script src=\"mraid.js\"></script>");
        // The relative "mraid.js" resolves against this base URL.
        response.setBaseUrl(Uri.parse("https://127.0.0.1/ad/"));
        AdDescriptor descriptor = new AdDescriptor(
                new AdRequest.Builder(activity).setPlacementId("placement").build(), response.build());
        renderer = new AdOceanBannerAdRenderer(activity, descriptor,
                new DefaultMraidControllerFactory(), null, Dependencies.init(activity).getErrorReporter());
        renderer.setMraidHostCallback(new MraidHost.Callback() {
            public void onExpand(AdDescriptor ad, String url) { hostCalls.add("expand"); }
            public void onUnexpand(AdDescriptor ad) { hostCalls.add("unexpand"); }
            public void onUrlOpen(AdDescriptor ad, String url, boolean opened) {
                hostCalls.add("open " + url + " " + opened);
            }
            public void closeWidget(AdDescriptor ad) { hostCalls.add("closeWidget"); }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(renderer.getAdView());
        // The WebView is the first child of the ad view.
        webView = (AdOceanWebView) ((ViewGroup) renderer.getAdView()).getChildAt(0);
        // The object the page reaches under the name MraidController.
        page = (JsMraidController) shadowOf(webView).getJavascriptInterface("MraidController");
        // Drain construction-time tasks so later pageScripts calls return only new scripts.
        pageScripts();
    }

    /** Runs the main looper task by task and returns each script the WebView evaluated. */
    private List<String> pageScripts() {
        List<String> scripts = new ArrayList<>();
        ShadowWebView shadow = shadowOf(webView);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // One task at a time, because the shadow keeps only the last evaluation and several in one
        // idle would hide all but the last.
        while (!looper.isIdle()) {
            looper.runOneTask();
            // Comparing the callback and not the text still counts two identical scripts in a row.
            if (shadow.getLastEvaluatedJavascriptCallback() != lastEvaluation) {
                lastEvaluation = shadow.getLastEvaluatedJavascriptCallback();
                scripts.add(shadow.getLastEvaluatedJavascript());
            }
        }
        return scripts;
    }

    /** The ad loads; mraid.js announces itself while the page loads, then the page finishes. */
    private List<String> loadPage() {
        // mraid.js announces itself before the page finishes; the expected order is stateChange
        // default and then ready.
        page.mraidJsLoaded();
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        renderer.load();
        return pageScripts();
    }

    @Test
    public void pageLoadAfterMraidJsSendsDefaultStateAndReady() {
        assertEquals(Arrays.asList("mraid.onEvent('stateChange','default')", "mraid.onEvent('ready')"),
                loadPage());
        assertEquals("default", page.getState());
        assertEquals("inline", page.getPlacementType());
    }

    @Test
    public void expandResizeAndCloseChangeStateAndTellThePage() {
        loadPage();
        // Expand with no URL.
        page.expand(null);
        assertEquals(Arrays.asList("mraid.onEvent('stateChange','expanded')"), pageScripts());
        page.close();
        assertEquals(Arrays.asList("mraid.onEvent('stateChange','default')"), pageScripts());
        // Resize needs properties first; resizeBeforeResizePropertiesGivesThePageAnError covers
        // the other case.
        page.setResizeProperties("{\"width\":100,\"height\":60,\"offsetX\":0,\"offsetY\":0}");
        page.resize();
        assertEquals(Arrays.asList("mraid.onEvent('stateChange','resized')"), pageScripts());
        page.close();
        assertEquals(Arrays.asList("mraid.onEvent('stateChange','default')"), pageScripts());
        // Closing from default hides the ad and asks the host to close the widget.
        page.close();
        assertEquals(Arrays.asList("mraid.onEvent('stateChange','hidden')"), pageScripts());
        // Resize and its close make no host call; only the expand, its close and the close from
        // default do.
        assertEquals(Arrays.asList("expand", "unexpand", "closeWidget"), hostCalls);
    }

    @Test
    public void openReachesTheHost() {
        // Works without a page load; "true" means the URL was opened, which shows up as a started
        // intent carrying it.
        page.open("https://127.0.0.1/landing");
        assertEquals(Arrays.asList("open https://127.0.0.1/landing true"), hostCalls);
        assertEquals(Uri.parse("https://127.0.0.1/landing"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void resizeBeforeResizePropertiesGivesThePageAnError() {
        loadPage();
        // Without properties, resize sends the page an error naming the action, and the state
        // stays default.
        page.resize();
        assertEquals(Arrays.asList("mraid.onEvent('error','Resize() is not allowed without setting "
                + "resize properties first','resize')"), pageScripts());
        assertEquals("default", page.getState());
    }

    @Test
    public void webViewServesTheScriptForAnyMraidJsRequest() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Any URL ending in mraid.js gets the asset, even under /creative/.
        WebResourceResponse response = client.shouldInterceptRequest(webView,
                request("https://127.0.0.1/creative/mraid.js"));
        assertEquals("text/javascript", response.getMimeType());
        // The body must match the asset read as UTF-8; the "\\A" delimiter reads the whole stream
        // as one token.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/mraid.js")), "UTF-8"),
                new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next());
        // Other URLs return null, so the WebView loads them itself.
        assertNull(client.shouldInterceptRequest(webView, request("https://127.0.0.1/creative/ad.js")));
    }

    /**
     * A plain GET for a subresource with no headers; only the URL differs between the calls.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
