package com.gemius.sdk.audience;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gemius.sdk.audience.internal.UtilsAudience;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.errorreport.ErrorReporter;
import com.gemius.sdk.internal.utils.CollectionUtils;
import com.gemius.sdk.internal.utils.DisplayUtils;
import com.gemius.sdk.internal.utils.Size;
import com.gemius.sdk.internal.utils.UriUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One hit definition; host and script identifier are snapshotted from the config at construction,
 * so later config changes do not affect existing events.
 */
public abstract class BaseEvent implements Cloneable {
    protected EventType eventType = EventType.FULL_PAGEVIEW;
    protected Uri hitCollectorHost;
    protected String scriptIdentifier;
    protected Map<String, String> extraParameters;

    /**
     * Calls the abstract getConfig from the constructor, so subclass overrides must not depend on
     * subclass fields.
     */
    protected BaseEvent() {
        BaseConfig config = getConfig();
        hitCollectorHost = config.getHitCollectorHostUri();
        scriptIdentifier = config.getScriptIdentifier();
    }

    /**
     * Return audience event request url.
     */
    public Uri getHitUri(Context context) {
        // Initialises dependencies as a side effect, so it can be called before any other setup.
        Dependencies dependencies = Dependencies.init(context);
        ErrorReporter errorReporter = dependencies.getErrorReporter();
        try {
            // Throws if no collector host is set, since getBaseHitUri dereferences it; the throw
            // is reported then rethrown.
            Uri.Builder hitUriBuilder = getBaseHitUri().buildUpon();
            UtilsAudience.appendQueryParams(hitUriBuilder, getCommonParams(context));
            UtilsAudience.appendQueryParams(hitUriBuilder, getEventParams(context));
            return hitUriBuilder.build();
        } catch (Throwable e) {
            errorReporter.reportFatalError(e);
            throw e;
        }
    }

    /**
     * Get set of parameters common to all events, like screen size, script version etc... as they're included in every hit
     *
     * @param context application context
     */
    public Map<String, String> getCommonParams(Context context) {
        Dependencies dependencies = Dependencies.init(context);
        ErrorReporter errorReporter = dependencies.getErrorReporter();
        try {
            // LinkedHashMap keeps parameter order stable in the built URI.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("l", getScriptVersionParamValue());
            params.put("lsdata", "-NOTSUP");
            params.put("screen", buildScreenParamValue(context));
            return params;
        } catch (Throwable e) {
            errorReporter.reportFatalError(e);
            throw e;
        }
    }

    @NonNull
    protected abstract String getScriptVersionParamValue();

    /**
     * Get set of basic parameters (script identifier, event type, inner and extra parameters) for specific event
     */
    @NonNull
    public Map<String, String> getEventParams(Context context) {
        Map<String, String> params = new LinkedHashMap<>();

        String scriptIdentifier = getScriptIdentifier();
        // Missing identifier just omits "id" here; only sendEvent enforces it.
        if (scriptIdentifier != null) {
            params.put("id", scriptIdentifier);
        }

        params.put("et", getEtParamValue());
        params.put("hsrc", String.valueOf(getHsrcParamValue()));

        Map<String, String> innerParameters = getInnerParameters(context);
        if (innerParameters != null && !innerParameters.isEmpty()) {
            params.put("inner", buildGroupingParamValue(innerParameters));
        }

        Map<String, String> extraParameters = getExtraParameters();
        if (extraParameters != null && !extraParameters.isEmpty()) {
            params.put("extra", buildGroupingParamValue(extraParameters));
        }

        return params;
    }

    private Map<String, String> getInnerParameters(Context context) {
        Map<String, String> inner = new HashMap<>();
        inner.put("_app_pkgid", context.getPackageName());
        return inner;
    }

    /**
     * Entries are sorted so the same map always yields the same string. Example: {b=2, a=1} gives
     * "a=1|b=2", cut to at most 2000 characters.
     */
    private String buildGroupingParamValue(@NonNull Map<String, String> params) {
        List<String> entries = CollectionUtils.joinEntriesToString(params, '=');
        Collections.sort(entries);

        String joinedParams = CollectionUtils.joinToString(entries, '|');
        return UtilsAudience.truncate(joinedParams, 2000);
    }

    /**
     * Return hit collector base request url
     */
    public Uri getBaseHitUri() {
        Uri uri = getHitCollectorHostUri();
        Uri.Builder builder = uri.buildUpon();
        if (!"redot.gif".equals(uri.getLastPathSegment())) {
            builder.appendEncodedPath("redot.gif");
        }

        return builder.build();
    }

    /**
     * Add extra parameter to be sent along with event. Extra parameters are sent in "extra" field.
     * In order to remove particular extra parameter, use {@link #removeExtraParameter(String)}.
     *
     * @param key   identifier of the extra parameter.
     * @param value value of a parameter.
     */
    public void addExtraParameter(String key, String value) {
        if (extraParameters == null) {
            extraParameters = new HashMap<>();
        }
        extraParameters.put(key, value);
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow clone; the extra parameters map is copied so the clone can be changed
        // independently of the original.
        BaseEvent event = (BaseEvent) super.clone();

        Map<String, String> params = null;
        if (extraParameters != null) {
            params = new HashMap<>(extraParameters);
        }

        event.setExtraParameters(params);

        return event;
    }

    /**
     * Get the type of hit, determined by {@link EventType}.
     */
    public EventType getEventType() {
        return eventType;
    }

    /**
     * Set type of hit, determined by {@link EventType}. Default is {@link EventType#FULL_PAGEVIEW}.
     */
    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Gets the map of extra parameters used in Audience pixel.
     */
    public Map<String, String> getExtraParameters() {
        // Config-level extras are the base and per-event values override them on equal keys. When
        // config extras exist, a new map is returned; otherwise the event's own map itself.
        BaseConfig baseConfig = getConfig();
        if (baseConfig != null) {
            Map<String, String> configExtraParameters = baseConfig.getExtraParameters();
            if (configExtraParameters != null) {
                Map<String, String> result = new HashMap<>(configExtraParameters);
                if (extraParameters != null) {
                    result.putAll(extraParameters);
                }
                return result;
            }
        }

        return extraParameters;
    }

    /**
     * Sets the custom map of extra parameters that will be sent along with event.
     *
     * @param extraParameters the custom map of extra parameters.
     */
    public void setExtraParameters(Map<String, String> extraParameters) {
        this.extraParameters = extraParameters;
    }

    /**
     * Get the host which Audience collector belongs to, for example: https://collector.example/redot.gif
     */
    @Nullable
    public String getHitCollectorHost() {
        Uri hitCollectorHost = getHitCollectorHostUri();
        if (hitCollectorHost == null) {
            return null;
        }
        return hitCollectorHost.toString();
    }

    /**
     * Set the host name which hits should be sent to.
     *
     * @param hitCollectorHost Audience collector host URI
     * @throws IllegalArgumentException given host is malformed.
     */
    public void setHitCollectorHost(String hitCollectorHost) throws IllegalArgumentException {
        if (hitCollectorHost == null) {
            this.hitCollectorHost = null;
            return;
        }

        Uri uri = Uri.parse(hitCollectorHost);
        setHitCollectorHost(uri);
    }

    private void setHitCollectorHost(Uri hitCollectorHost) throws IllegalArgumentException {
        if (hitCollectorHost == null) {
            this.hitCollectorHost = null;
            return;
        }

        UriUtils.requireHttpsScheme(hitCollectorHost);

        this.hitCollectorHost = hitCollectorHost;

        // Unlike BaseConfig, this passes the Uri itself rather than its string form.
        Config.get().getCookieHelperConfig().setHitDomain(hitCollectorHost, true);
    }

    /**
     * Get the host which Audience collector belongs to, for example: https://collector.example/redot.gif
     */
    public Uri getHitCollectorHostUri() {
        return hitCollectorHost;
    }

    /**
     * Get Script identifier (Audience ID).
     */
    public String getScriptIdentifier() {
        return scriptIdentifier;
    }

    /**
     * Sets the script identifier (Audience ID).
     */
    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }

    /**
     * Remove extra parameter which was sent along with event. Extra parameters are sent in "extra" field.
     *
     * @param key identifier of the extra parameter.
     */
    public void removeExtraParameter(String key) {
        if (extraParameters == null) {
            return;
        }
        extraParameters.remove(key);
    }

    /**
     * Check if a valid event is ready to be sent.
     *
     * @throws java.lang.IllegalArgumentException - when set up of event is incorrect.
     */
    public void sendEvent() throws IllegalArgumentException {
        validateEvent();
    }

    protected abstract BaseConfig getConfig();

    protected void validateEvent() throws IllegalArgumentException {
        // Checks the event's own identifier copied at construction, not the current config value.
        if (scriptIdentifier == null || scriptIdentifier.length() <= 0) {
            throw new IllegalArgumentException("ScriptIdentifier cannot be nil or empty.");
        }
    }

    /**
     * Hit source code: 1 for full page views, 2 for partial, sonar and stream, 3 for action and
     * data.
     */
    private int getHsrcParamValue() {
        EventType eventType = getEventType();
        switch (eventType) {
            case FULL_PAGEVIEW:
                return 1;
            case PARTIAL_PAGEVIEW:
            case SONAR:
            case STREAM:
                return 2;
            case ACTION:
            case DATA:
                return 3;
            default:
                return 1;
        }
    }

    private String getEtParamValue() {
        EventType eventType = getEventType();
        switch (eventType) {
            case FULL_PAGEVIEW:
            case PARTIAL_PAGEVIEW:
                return "view";
            default:
                // Other types send their lowercased name, e.g. SONAR becomes "sonar"; both page
                // view kinds send "view".
                return eventType.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Compares only the event's own extra parameters, not those merged from the config.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseEvent)) return false;

        BaseEvent that = (BaseEvent) o;

        if (eventType != that.eventType) return false;
        if (hitCollectorHost != null ? !hitCollectorHost.equals(that.hitCollectorHost) : that.hitCollectorHost != null)
            return false;
        if (scriptIdentifier != null ? !scriptIdentifier.equals(that.scriptIdentifier) : that.scriptIdentifier != null)
            return false;
        return extraParameters != null ? extraParameters.equals(that.extraParameters) : that.extraParameters == null;
    }

    @Override
    public int hashCode() {
        int result = eventType != null ? eventType.hashCode() : 0;
        result = 31 * result + (hitCollectorHost != null ? hitCollectorHost.hashCode() : 0);
        result = 31 * result + (scriptIdentifier != null ? scriptIdentifier.hashCode() : 0);
        result = 31 * result + (extraParameters != null ? extraParameters.hashCode() : 0);
        return result;
    }

    @NonNull
    private String buildScreenParamValue(Context context) {
        Size resolution = DisplayUtils.getDisplaySize(context, DisplayUtils.Unit.PX);

        float dpRatio = DisplayUtils.getDevicePixelRatio(context);
        // Height comes before width. Example: 1920x1080 px at ratio 2.75 gives "1920x1080r2750".
        return String.format(Locale.US, "%dx%dr%d", resolution.getHeight(), resolution.getWidth(), Math.round(1000 * dpRatio));
    }

    public enum EventType {
        /**
         * Full view of the page.
         */
        FULL_PAGEVIEW,
        /**
         * View of the page content without page switching.
         */
        PARTIAL_PAGEVIEW,
        SONAR,
        /**
         * Actions of the user on the page.
         */
        ACTION,
        /**
         * Used for streaming.
         */
        STREAM,
        /**
         * Additional data for the script.
         */
        DATA
    }
}
