/*
 * Runs the mraid.js asset in Rhino, where the global MraidController is a dynamic proxy of
 * JsMraidController. The proxy logs each call as "name" or "name:firstArg" and returns the answer
 * stored in answers under the method's name, or null. setUp evaluates the script once, so calls
 * always starts with mraidJsLoaded. The tests call mraid.* through js() and check the logged
 * calls, the getter results and how the Java property classes parse the JSON arguments. The
 * Context entered in setUp is exited in tearDown on the same thread.
 */
package com.gemius.sdk.adocean.internal.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gemius.sdk.adocean.internal.mraid.expand.ExpandProperties;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs src/main/assets/mraid.js under Rhino against a recording {@link JsMraidController}, so a
 * call the Java bridge lacks fails here as it would in the WebView.
 */
public class MraidJsTest {

    /**
     * Returned as JSON text and compared with JSON.stringify output, so key order and spacing must
     * match exactly.
     */
    private static final String SCREEN_SIZE = "{\"width\":360,\"height\":640}";
    private static final String POSITION = "{\"x\":0,\"y\":10,\"width\":320,\"height\":50}";

    private final List<String> calls = new ArrayList<>();
    /**
     * Methods without an entry, such as the void ones, return null.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private Context cx;
    private Scriptable scope;

    @Before
    public void setUp() throws Exception {
        answers.put("getState", "loading");
        answers.put("getPlacementType", "inline");
        answers.put("getScreenSize", SCREEN_SIZE);
        answers.put("getCurrentPosition", POSITION);
        Object bridge = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{JsMraidController.class}, (proxy, method, args) -> {
                    // Only the first argument is logged, e.g. open('x') becomes "open:x" and
                    // resize() becomes "resize".
                    calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
                    return answers.get(method.getName());
                });

        cx = Context.enter();
        // ES6, so the script's syntax parses.
        cx.setLanguageVersion(Context.VERSION_ES6);
        // The WebView hands Java strings to the page as JavaScript strings.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        scope = cx.initStandardObjects();
        // Expose the proxy under the global name the script calls.
        ScriptableObject.putProperty(scope, "MraidController", Context.javaToJS(bridge, scope));
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/mraid.js")),
                StandardCharsets.UTF_8);
        // Evaluating the script calls mraidJsLoaded at once, so calls then holds that one entry.
        cx.evaluateString(scope, script, "mraid.js", 1, null);
    }

    @After
    public void tearDown() {
        Context.exit();
    }

    private Object js(String source) {
        return cx.evaluateString(scope, source, "test", 1, null);
    }

    @Test
    public void announcesItselfOnceLoaded() {
        assertEquals(List.of("mraidJsLoaded"), calls);
    }

    @Test
    public void gettersReturnWhatTheBridgeGives() {
        assertEquals("loading", js("mraid.getState()"));
        assertEquals("inline", js("mraid.getPlacementType()"));
        assertEquals(SCREEN_SIZE, js("JSON.stringify(mraid.getScreenSize())"));
        assertEquals(POSITION, js("JSON.stringify(mraid.getCurrentPosition())"));
    }

    @Test
    public void callsReachTheBridgeWithJsonTheJavaSideParses() throws Exception {
        // Drop the load call so index 0 is the open.
        calls.clear();
        js("mraid.open('http://127.0.0.1/landing');"
                + "mraid.expand(); mraid.expand('http://127.0.0.1/big');"
                + "mraid.setExpandProperties({width: 300, height: 600, useCustomClose: true});"
                + "mraid.setResizeProperties({width: 300, height: 250, offsetX: 5, offsetY: -10,"
                + " allowOffscreen: true});"
                + "mraid.resize(); mraid.close(); mraid.useCustomClose(1);"
                + "mraid.setOrientationProperties({allowOrientationChange: false,"
                + " forceOrientation: 'landscape'});");

        assertEquals("open:http://127.0.0.1/landing", calls.get(0));
        // An expand without a URL reaches Java as null, logged as "expand:null".
        assertEquals("expand:null", calls.get(1));
        assertEquals("expand:http://127.0.0.1/big", calls.get(2));
        // Indices 5 to 7; useCustomClose(1) arrives as true, so the script passes a boolean.
        assertEquals(List.of("resize", "close", "useCustomClose:true"), calls.subList(5, 8));

        // Parse with the same classes the Java side uses.
        ExpandProperties expand = new ExpandProperties();
        expand.addPropertiesFrom(new JSONObject(argOf(calls.get(3), "setExpandProperties")));
        assertEquals(new ExpandProperties(300, 600, true), expand);

        ResizeProperties resize =
                ResizeProperties.from(new JSONObject(argOf(calls.get(4), "setResizeProperties")));
        assertEquals(300, resize.getWidth());
        assertEquals(250, resize.getHeight());
        assertEquals(5, resize.getOffsetX());
        assertEquals(-10, resize.getOffsetY());
        assertTrue(resize.isAllowOffscreen());

        // The defaults start at allow true and NONE, so the asserted values can only come from the
        // JSON.
        OrientationProperties orientation =
                new OrientationProperties(true, OrientationProperties.Orientation.NONE);
        orientation.addPropertiesFrom(new JSONObject(argOf(calls.get(8), "setOrientationProperties")));
        assertFalse(orientation.getAllowOrientationChange());
        assertEquals(OrientationProperties.Orientation.LANDSCAPE, orientation.getForceOrientation());
    }

    private static String argOf(String call, String method) {
        // On failure the message is the call itself; the argument is the text after "method:".
        assertTrue(call, call.startsWith(method + ":"));
        return call.substring(method.length() + 1);
    }

    @Test
    public void nativeEventsReachListenersUntilRemoved() {
        js("var got = [];"
                + "function onReady() { got.push('ready'); }"
                + "function onState(state) { got.push(state); }"
                + "function onSize(width, height) { got.push(width + 'x' + height); }"
                + "mraid.addEventListener('ready', onReady);"
                + "mraid.addEventListener('stateChange', onState);");
        // The ready and stateChange listeners make no bridge call, but adding a sizeChange
        // listener does.
        assertEquals(List.of("mraidJsLoaded"), calls);
        js("mraid.addEventListener('sizeChange', onSize);");
        assertEquals(List.of("mraidJsLoaded", "onSizeChangeEventListenerAdded"), calls);

        // The exact calls MraidController.postEvent builds.
        String events = "mraid.onEvent('ready'); mraid.onEvent('stateChange','expanded');"
                + "mraid.onEvent('sizeChange',320,50);";
        js(events);
        js("mraid.removeEventListener('ready', onReady);"
                + "mraid.removeEventListener('stateChange', onState);"
                + "mraid.removeEventListener('sizeChange', onSize);");
        // After removal this second round adds nothing, so got holds one round: ready, expanded
        // and "320x50" from the two size arguments.
        js(events);
        assertEquals("ready,expanded,320x50", js("got.join()"));
    }
}
