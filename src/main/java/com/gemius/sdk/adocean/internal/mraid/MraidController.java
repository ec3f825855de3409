/*
 * Bridges the ad page's mraid.js and the native MraidHost. JavaScript calls the
 * @JavascriptInterface methods. Those methods read state, ask the host to expand, resize, close or
 * open URLs, and move a view state through LOADING, DEFAULT, EXPANDED, RESIZED and HIDDEN. Native
 * code drives the lifecycle through MraidWidgetListener: onLoaded moves LOADING to DEFAULT and
 * fires "ready", and setIsAdVisible fires "viewableChange". Events go back to the page as
 * mraid.onEvent(...) through the JavaScriptExecutor. They are sent only after an executor is set
 * and mraidJsLoaded has been called; events raised earlier are dropped rather than queued.
 */
package com.gemius.sdk.adocean.internal.mraid;

import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gemius.sdk.adocean.internal.common.ResizeHelper;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandException;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandListener;
import com.gemius.sdk.adocean.internal.mraid.expand.ExpandProperties;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeException;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeListener;
import com.gemius.sdk.adocean.internal.mraid.resize.ResizeProperties;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.log.SDKLog;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.AssetUtils;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.Utils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles MRAID communication between opener and <i>mraid.js</i>
 * (reported version is 3.0, the API covers MRAID 1 and MRAID 2 calls).
 */
public class MraidController implements JsMraidController, MraidWidgetListener {

    /**
     * Log tag for this class, also passed to UserLog for the user-facing warning.
     */
    private static final String TAG = "MRAID";

    /**
     * Static cache of the mraid.js asset text, shared by every controller in the process.
     */
    private static String sMraidJs;

    /**
     * Executor for the current page; replacing it with a different reference resets the state in
     * setMraidJavascriptExecutor.
     */
    private JavaScriptExecutor mraidJsExecutor;

    @NonNull
    private final MraidHost mraidHost;
    private final PlacementType mPlacementType;

    private final Context mContext;

    /**
     * Source of truth of whether <i>mraid.js</i> loader loaded the JavaScript.
     */
    private boolean isMraidJsLoaded = false;

    /**
     * Starts at LOADING and reaches DEFAULT only through onLoaded.
     */
    private ViewState mViewState = ViewState.LOADING;
    /**
     * Last value given to setIsAdVisible, returned by isViewable.
     */
    private boolean mIsViewable = false;
    /**
     * Starts with (true, NONE); setOrientationProperties replaces it with a merged copy.
     */
    private OrientationProperties mOrientationProperties =
            new OrientationProperties(true, OrientationProperties.Orientation.NONE);

    private final Gson mGson;
    /**
     * Null until setExpandProperties is first called; getters fall back to screen-size defaults
     * until then.
     */
    private ExpandProperties mExpandProperties;
    /**
     * Null until setResizeProperties succeeds in parsing; resize() and getResizeProperties report
     * an error while it is null.
     */
    private ResizeProperties mResizeProperties;

    public MraidController(@NonNull PlacementType placementType,
                           @NonNull MraidHost mraidHost,
                           @NonNull Context context) {
        // Gets the shared Gson used to serialize positions and screen regions.
        Dependencies dependencies = Dependencies.init(context);
        mGson = dependencies.getGson();

        mPlacementType = placementType;
        this.mraidHost = mraidHost;
        // Keeps the application context rather than the passed one; it is used for display size
        // lookups.
        mContext = context.getApplicationContext();
    }

    /**
     * Loads the mraid.js asset on the first call and returns the cached text afterwards. If
     * reading fails, the error is reported and null is returned. The cache stays null in that
     * case, so the next call tries again.
     */
    public static String getMraidJs(Context context) {
        if (sMraidJs == null) {
            try {
                InputStream inputStream = AssetUtils.openAsset(context, "mraid.js");
                sMraidJs = Utils.convertStreamToString(inputStream);
            } catch (IOException e) {
                Dependencies.init(context).getErrorReporter().reportNonFatalError(e);
            }
        }

        return sMraidJs;
    }

    /**
     * Steps back one level: EXPANDED or RESIZED returns to DEFAULT after the host undoes the
     * change. DEFAULT closes the widget and becomes HIDDEN. LOADING and HIDDEN do nothing.
     */
    @Override
    @JavascriptInterface
    public void close() {
        logMraidCall("close()");

        switch (mViewState) {
            case DEFAULT:
                // The host closes the widget first, then onClosed moves the state to HIDDEN and
                // posts stateChange.
                mraidHost.closeWidget();
                onClosed();
                break;
            case EXPANDED:
                mraidHost.unexpand();
                setState(ViewState.DEFAULT);
                break;
            case RESIZED:
                mraidHost.unresize();
                setState(ViewState.DEFAULT);
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Allowed only for BILLBOARD placements, which report "inline", and only from DEFAULT or
     * RESIZED. The state changes to EXPANDED only when the host reports success through the
     * listener.
     */
    @Override
    @JavascriptInterface
    public void expand(String url) {
        logMraidCall("mraid.expand(" + url + ")");

        if (mPlacementType != PlacementType.BILLBOARD) {
            onError(Action.EXPAND, "Cannot expand ad of type " + mPlacementType);
            return;
        }

        switch (mViewState) {
            case DEFAULT:
            case RESIZED:
                // A resized ad is unresized before expanding, but its state stays RESIZED until
                // the expand succeeds.
                if (mViewState == ViewState.RESIZED) {
                    mraidHost.unresize();
                }
                actuallyExpand(url);
                break;
            default:
                UserLog.w(TAG, "Cannot expand in " + mViewState + " state");
                break;
        }
    }

    @Override
    @JavascriptInterface
    public String getPlacementType() {
        // Falls back to an empty string if the placement type is null.
        String ret = mPlacementType != null ? mPlacementType.getValue() : "";
        logMraidGet("getPlacementType", ret);
        return ret;
    }

    @Override
    @JavascriptInterface
    public String getState() {
        String ret = mViewState != null ? mViewState.getValue() : "";
        logMraidGet("getState", ret);
        return ret;
    }

    /**
     * Posts stateChange only when the state really changes, so a repeated call with the same state
     * is silent.
     */
    private void setState(ViewState state) {
        SDKLog.v(TAG, "mraid.setState(" + state + ")");
        if (state == mViewState) {
            return;
        }
        mViewState = state;
        postStateChangeEvent();
    }

    @Override
    @JavascriptInterface
    public String getVersion() {
        // Always reports "3.0", although the interface covers MRAID 1 and 2 calls.
        String ver = "3.0"; // support MRAID 3.0
        logMraidGet("getVersion", ver);
        return ver;
    }

    @Override
    @JavascriptInterface
    public boolean isViewable() {
        logMraidGet("isViewable", String.valueOf(mIsViewable));
        return mIsViewable;
    }

    /**
     * Passes the URL to the host unchanged; how it opens is up to the host.
     */
    @Override
    @JavascriptInterface
    public void open(String url) {
        logMraidCall("mraid.open(" + url + ')');
        mraidHost.openUrl(url);
    }

    @Override
    @JavascriptInterface
    public void useCustomClose(boolean customClose) {
        logMraidCall("mraid.useCustomClose(" + customClose + ')');
        mraidHost.useCustomClose(customClose);
    }

    /* MRAID 2 API */

    @Override
    @JavascriptInterface
    public String getOrientationProperties() {
        // Serializes the current properties, which start as the default (true, NONE) pair.
        String json = mOrientationProperties.toJsonObject().toString();
        logMraidGet("getOrientationProperties", json);
        return json;
    }

    @Override
    @JavascriptInterface
    public void setOrientationProperties(String orientationPropertiesJson) {
        SDKLog.d("mraid.setOrientationProperties( " + orientationPropertiesJson + ")");

        if (orientationPropertiesJson == null) {
            SDKLog.e("Ignoring null orientationPropertiesJson");
            return;
        }

        // Merges into a copy so that invalid JSON leaves the current properties and the host
        // untouched. Only a parsed result is stored and sent to the host.
        OrientationProperties newProperties = new OrientationProperties(mOrientationProperties);
        try {
            newProperties.addPropertiesFrom(new JSONObject(orientationPropertiesJson));
        } catch (JSONException e) {
            SDKLog.e("Invalid orientationPropertiesJson syntax", e);
            return;
        }

        SDKLog.d("Setting new orientation properties " + newProperties);
        mOrientationProperties = newProperties;
        mraidHost.setOrientationProperties(mOrientationProperties);
    }

    /**
     * Real display size in DP, wrapped as a ScreenRegion with width and height.
     */
    @Override
    @JavascriptInterface
    public String getScreenSize() {
        String json = sizeToScreenRegionJson(getScreenSizeObject());
        logMraidGet("getScreenSize", json);
        return json;
    }

    private Size getScreenSizeObject() {
        return DisplayUtils.getRealDisplaySize(mContext, DisplayUtils.Unit.DP);
    }

    /**
     * Reports the app's available display size from the host, which is the same limit used by
     * ensureResizePossible.
     */
    @Override
    @JavascriptInterface
    public String getMaxSize() {
        String json = sizeToScreenRegionJson(getMaxSizeObject());
        logMraidGet("getMaxSize", json);
        return json;
    }

    /**
     * With no properties set, posts an "error" event for getResizeProperties and still returns the
     * string "{}" to the caller.
     */
    @Override
    @JavascriptInterface
    public String getResizeProperties() {
        String json;

        // Resize properties have no default values.
        if (mResizeProperties == null) {
            onError(Action.GET_RESIZE_PROPERTIES, "Need to set resize properties first. " +
                    "Resize properties have no default values.");
            json = "{}";
        } else {
            json = mResizeProperties.toJsonObject().toString();
        }

        logMraidGet("getResizeProperties", json);
        return json;
    }

    /**
     * The first valid JSON creates the properties, and later calls merge into them. After parsing,
     * the properties are checked against the container's current position and the max size. JSON,
     * IllegalArgumentException and ResizeException failures each post an "error" event with the
     * exception message. Merged values stay stored even if the possibility check then throws.
     */
    @Override
    @JavascriptInterface
    public void setResizeProperties(String resizePropertiesJson) {
        logMraidSet("setResizeProperties", resizePropertiesJson);

        if (resizePropertiesJson == null) {
            SDKLog.e(TAG, "Ignoring null resizePropertiesJson");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resizePropertiesJson);
            if (mResizeProperties == null) {
                mResizeProperties = ResizeProperties.from(jsonObject);
            } else {
                mResizeProperties.addPropertiesFrom(jsonObject);
            }

            ensureResizePossible();
        } catch (JSONException e) {
            SDKLog.e(TAG, "Invalid resizePropertiesJson syntax", e);
            onError(Action.SET_RESIZE_PROPERTIES, e.getMessage());
        } catch (IllegalArgumentException e) {
            SDKLog.e(TAG, "Missing required properties", e);
            onError(Action.SET_RESIZE_PROPERTIES, e.getMessage());
        } catch (ResizeException e) {
            SDKLog.e(TAG, "Resize not possible", e);
            onError(Action.SET_RESIZE_PROPERTIES, e.getMessage());
        }
    }

    /**
     * Only BILLBOARD placements in DEFAULT or RESIZED may resize, and only after resize properties
     * exist. Each call re-checks feasibility because the container may have moved since the
     * properties were set. The state becomes RESIZED only in the listener's success callback.
     */
    @Override
    @JavascriptInterface
    public void resize() {
        logMraidCall("mraid.resize()");

        if (mPlacementType == PlacementType.BILLBOARD) {
            switch (mViewState) {
                case DEFAULT:
                case RESIZED:
                    if (mResizeProperties == null) {
                        onError(Action.RESIZE, "Resize() is not allowed without " +
                                "setting resize properties first");
                        return;
                    }

                    try {
                        ensureResizePossible();
                        actuallyResize();
                    } catch (ResizeException e) {
                        SDKLog.e(TAG, "Resize not possible", e);
                        onError(Action.RESIZE, e.getMessage());
                        return;
                    }
                    break;
                // Expanded ads cannot resize; this posts an error and leaves the state unchanged.
                case EXPANDED:
                    onError(Action.RESIZE, "Called resize() during expanded state");
                    break;
                case LOADING:
                case HIDDEN:
                default:
                    // ignore
                    break;
            }
        } else {
            // Covers every non-BILLBOARD placement, which means INTERSTITIAL.
            onError(Action.RESIZE, "Cannot resize interstitial");
        }
    }

    /**
     * Gson serialization of the host's current container position.
     */
    @Override
    @JavascriptInterface
    public String getCurrentPosition() {
        String json = mGson.toJson(mraidHost.getAdContainerCurrentPosition());
        logMraidGet("getCurrentPosition", json);
        return json;
    }

    @Override
    @JavascriptInterface
    public String getDefaultPosition() {
        String json = mGson.toJson(mraidHost.getAdContainerDefaultPosition());
        logMraidGet("getDefaultPosition", json);
        return json;
    }

    @Override
    @JavascriptInterface
    public String getExpandProperties() {
        // Defaults are rebuilt from the screen size on each call until setExpandProperties stores
        // a value.
        ExpandProperties properties = mExpandProperties != null ? mExpandProperties : getDefaultExpandProperties();
        String json = properties.toJsonObject().toString();
        logMraidGet("getExpandProperties", json);
        return json;
    }

    /**
     * Ignored while EXPANDED or when given null. Otherwise, defaults are created on first use and
     * the JSON is merged into them. Invalid JSON is only logged and posts no "error" event, unlike
     * setResizeProperties.
     */
    @Override
    @JavascriptInterface
    public void setExpandProperties(String expandPropertiesJson) {
        logMraidSet("setExpandProperties", expandPropertiesJson);

        if (mViewState == ViewState.EXPANDED) {
            SDKLog.d(TAG, "Ignoring expand properties set once ad is expanded");
            return; // ignore
        }

        if (expandPropertiesJson == null) {
            SDKLog.e(TAG, "Ignoring null expandPropertiesJson");
            return;
        }

        if (mExpandProperties == null) {
            mExpandProperties = getDefaultExpandProperties();
        }

        try {
            mExpandProperties.addPropertiesFrom(new JSONObject(expandPropertiesJson));
        } catch (JSONException e) {
            SDKLog.e(TAG, "Invalid expandPropertiesJson syntax", e);
        }
    }

    /**
     * Opens the gate in postEvent. Until this is called, every event, including "ready", is
     * discarded.
     */
    @Override
    @JavascriptInterface
    public void mraidJsLoaded() {
        logMraidCall("mraid.mraidJsLoaded()");

        isMraidJsLoaded = true;
        SDKLog.d(TAG, "mraid.js loaded");
    }

    /**
     * Sends the current container size at once so a newly added sizeChange listener gets an
     * initial value.
     */
    @Override
    @JavascriptInterface
    public void onSizeChangeEventListenerAdded() {
        logMraidCall("mraid.onSizeChangeEventListenerAdded()");

        Size adContainerSizeInDp = mraidHost.getAdContainerSizeInDp();
        postSizeChangeEvent(adContainerSizeInDp);
    }

    /**
     * Moves to HIDDEN, posting stateChange if the state was different.
     */
    @Override
    public void onClosed() {
        setState(ViewState.HIDDEN);
    }

    /**
     * Acts only while LOADING, so repeated calls register no extra size listener. Order matters:
     * stateChange to "default" is posted, then container size changes are forwarded as sizeChange,
     * and "ready" is posted last.
     */
    @Override
    public void onLoaded() {
        if (mViewState == ViewState.LOADING) {
            setState(ViewState.DEFAULT);
            mraidHost.setAdContainerSizeChangeListener(new MraidHost.AdContainerSizeChangeListener() {
                @Override
                public void onSizeChanged(Size newSizeInDp) {
                    postSizeChangeEvent(newSizeInDp);
                }
            });
            postReadyEvent();
        }
    }

    /**
     * Posts viewableChange on every call, even when the value is unchanged.
     */
    @Override
    public void setIsAdVisible(boolean visible) {
        mIsViewable = visible;
        postViewableChangeEvent(visible);
    }

    /**
     * @param javaScriptExecutor Reference to executor, must not live longer than widget page.
     */
    public void setMraidJavascriptExecutor(@Nullable JavaScriptExecutor javaScriptExecutor) {
        // A different reference, including null, means a new page, so the state goes back to
        // LOADING and the loaded flag is cleared. No stateChange event is posted for this reset.
        // Passing the same executor again keeps the current state.
        if (javaScriptExecutor != mraidJsExecutor) {
            // new page is incoming, re-initialise to loading state
            mViewState = ViewState.LOADING;
            isMraidJsLoaded = false;
        }
        mraidJsExecutor = javaScriptExecutor;
    }

    /**
     * Consumes the back press only when EXPANDED or RESIZED, closing one level through close();
     * otherwise it returns false so the caller handles it.
     */
    public boolean onBackPressed() {
        if ((mViewState == ViewState.EXPANDED) || (mViewState == ViewState.RESIZED)) {
            close();
            return true;
        }
        return false;
    }

    private void logMraidSet(String what, String value) {
        logMraidCall(what + "(" + value + ")");
    }

    private void logMraidGet(String what, String value) {
        logMraidCall(what + "() = " + value);
    }

    private void logMraidCall(String msg) {
        SDKLog.d(TAG, "mraid." + msg);
    }

    /**
     * Each name is sent as the last argument of the "error" event.
     */
    private enum Action {
        EXPAND("expand"),
        RESIZE("resize"),
        SET_RESIZE_PROPERTIES("setResizeProperties"),
        GET_RESIZE_PROPERTIES("getResizeProperties");

        private final String mName;

        Action(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * BILLBOARD is reported to the page as "inline".
     */
    public enum PlacementType {
        BILLBOARD("inline"),
        INTERSTITIAL("interstitial");

        private final String mValue;

        PlacementType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Values are the event names passed first to mraid.onEvent.
     */
    @VisibleForTesting
    public enum Event {
        ERROR("error"),
        READY("ready"),
        STATE_CHANGE("stateChange"),
        SIZE_CHANGE("sizeChange"),
        VIEWABLE_CHANGE("viewableChange");

        private final String mValue;

        Event(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Values are the strings returned by getState and sent in stateChange.
     */
    @VisibleForTesting
    public enum ViewState {
        LOADING("loading"),
        DEFAULT("default"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden");

        private final String mValue;

        ViewState(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Matches the exact lowercase value; an unknown string or null throws
         * IllegalArgumentException.
         */
        public static ViewState fromParam(String param) {
            for (ViewState viewState : values()) {
                if (viewState.getValue().equals(param)) {
                    return viewState;
                }
            }

            throw new IllegalArgumentException("Unknown param " + param);
        }
    }

    private String sizeToScreenRegionJson(Size size) {
        return mGson.toJson(new ScreenRegion(size.getWidth(), size.getHeight()));
    }

    /**
     * Max size comes from the host, not the real display size used for screen size and expand
     * defaults.
     */
    private Size getMaxSizeObject() {
        return mraidHost.getAppAvailableDisplaySizeInDp();
    }

    /**
     * Delegates to ResizeHelper using the container's current position, the max size and the
     * stored resize properties; any failure comes back as a ResizeException.
     */
    private void ensureResizePossible() throws ResizeException {
        AdContainerPosition currentPosition = mraidHost.getAdContainerCurrentPosition();
        Size maxSizeObject = getMaxSizeObject();
        ResizeHelper.ensureResizePossible(currentPosition, maxSizeObject, mResizeProperties);
    }

    /**
     * Posts "error" with the message first and the action name second, both passed through
     * Utils.singleQuoted.
     */
    private void onError(Action action, String message) {
        SDKLog.e(TAG, "mraid - calling \"error\" event: action=" + action.getName() + ", message=" + message);
        postEvent(Event.ERROR, Utils.singleQuoted(message), Utils.singleQuoted(action.getName()));
    }

    /**
     * Silently does nothing until an executor exists and mraid.js has reported loading. The
     * optional EventListener sees only events that pass this gate. Parameters are inserted as
     * given, so callers must quote strings themselves. For example, a size of 320 by 50 becomes
     * mraid.onEvent(quoted sizeChange,320,50).
     */
    private void postEvent(Event event, String... params) {
        if ((mraidJsExecutor == null) || !isMraidJsLoaded) {
            return;
        }

        if(mEventListener != null){
            mEventListener.onEventCalled(event, params);
        }

        List<String> onEventParams = new ArrayList<>();
        onEventParams.add(Utils.singleQuoted(event.getValue()));

        // A varargs call with no extra parameters gives an empty array, and this check also covers
        // an explicit null.
        if (params != null) {
            onEventParams.addAll(Arrays.asList(params));
        }

        mraidJsExecutor.executeJavaScript("mraid.onEvent(" + Utils.join(",", onEventParams) + ")");
    }

    /**
     * Uses the real screen size in DP, with false as the third constructor argument.
     */
    private ExpandProperties getDefaultExpandProperties() {
        // Defaults to the device's screen size.
        Size screenSize = getScreenSizeObject();
        return new ExpandProperties(screenSize.getWidth(), screenSize.getHeight(), false);
    }

    private void postReadyEvent() {
        SDKLog.d(TAG, "mraid - calling \"ready\" event");
        postEvent(Event.READY);
    }

    /**
     * Reads the state through getState, which also writes a getter log line.
     */
    private void postStateChangeEvent() {
        String state = getState();
        SDKLog.d(TAG, "mraid - calling \"stateChange\" event, new state: " + state);
        postEvent(Event.STATE_CHANGE, Utils.singleQuoted(state));
    }

    /**
     * Width and height go unquoted, in DP as supplied by the host.
     */
    private void postSizeChangeEvent(Size size) {
        postEvent(Event.SIZE_CHANGE,
                String.valueOf(size.getWidth()),
                String.valueOf(size.getHeight()));
    }

    private void postViewableChangeEvent(boolean viewable) {
        SDKLog.d(TAG, "mraid - calling \"viewableChange\" event: " + viewable);
        postEvent(Event.VIEWABLE_CHANGE, String.valueOf(viewable));
    }

    /**
     * The listener moves the state to EXPANDED on success, routes the expanded view's close button
     * to close(), and turns expand failures into "error" events.
     */
    private void actuallyExpand(String url) {
        mraidHost.expand(url, new ExpandListener() {
            @Override
            public void onExpandSuccess() {
                setState(ViewState.EXPANDED);
            }

            @Override
            public void onCloseButtonClick() {
                close();
            }

            @Override
            public void onExpandError(ExpandException e) {
                onError(Action.EXPAND, e.getMessage());
            }
        });
    }

    /**
     * Same pattern as expand: success sets RESIZED, the close button calls close(), and failures
     * post "error" for resize.
     */
    private void actuallyResize() {
        mraidHost.resize(mResizeProperties, new ResizeListener() {
            @Override
            public void onCloseButtonClick() {
                close();
            }

            @Override
            public void onResizeSuccess() {
                setState(ViewState.RESIZED);
            }

            @Override
            public void onResizeError(ResizeException exception) {
                onError(Action.RESIZE, exception.getMessage());
            }
        });
    }

    /**
     * Receives each event that postEvent actually sends, with the same parameters.
     */
    @VisibleForTesting
    public interface EventListener {
        void onEventCalled(Event event, String... params);
    }

    private EventListener mEventListener;

    public void setEventListener(EventListener eventListener) {
        this.mEventListener = eventListener;
    }

    /**
     * @param js JavaScript code to be executed.
     */
    @VisibleForTesting
    public void invokeJavascript(String js) {
        // Runs the code directly, bypassing the loaded check in postEvent; an executor must
        // already be set.
        mraidJsExecutor.executeJavaScript(js);
    }
}
