package com.gemius.sdk.audience;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gemius.sdk.audience.internal.AudienceDependencies;
import com.gemius.sdk.audience.internal.NetpanelEventManager;
import com.gemius.sdk.audience.internal.UtilsAudience;
import com.gemius.sdk.internal.Dependencies;

import java.util.Map;

/**
 * Netpanel event that will be sent to {@link #getHitCollectorHostUri()}.
 */
public class NetpanelEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private String referrer = null;
    private String pageUrl = null;
    private String customUserAgent = null;

    /**
     * Create and initialize a Netpanel event.
     * See {@link NetpanelConfig}.
     *
     * @param context context used to initialize dependencies
     */
    public NetpanelEvent(Context context) {
        // Passes the context as given, unlike AudienceEvent which uses the application context.
        AudienceDependencies.init(context);
    }

    public String getCustomUserAgent() {
        return customUserAgent;
    }

    /**
     * Set custom user agent string.
     *
     * @param customUserAgent custom user agent
     */
    public void setCustomUserAgent(String customUserAgent) {
        this.customUserAgent = customUserAgent;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    /**
     * Set the URL of page on which the hit comes from.
     *
     * @param pageUrl URL of the page
     */
    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * Set the URL of page from which user came to page pointed by {@link #pageUrl}
     *
     * @param referrer referer of page
     */
    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    /**
     * Remove URL of page on which the hit comes from.
     */
    public void removePageUrl() {
        this.setPageUrl(null);
    }

    /**
     * Remove URL of page from which user came to page pointed by {@link #pageUrl}.
     */
    public void removeReferrer() {
        this.setReferrer(null);
    }

    /**
     * Remove custom user agent.
     */
    public void resetUserAgent() {
        this.setCustomUserAgent(null);
    }

    /**
     * Register the event in {@link NetpanelEventManager}, in order to schedule sending request to Netpanel Hit Collector.
     */
    @Override
    public void sendEvent() throws IllegalArgumentException {
        super.sendEvent();

        // Relies on dependencies having been initialised, as the constructor does.
        Context applicationContext = Dependencies.get().getAppContext();
        NetpanelEventManager.getSingleton(applicationContext).addEventToQueue(this);
    }

    @Override
    protected BaseConfig getConfig() {
        return NetpanelConfig.getSingleton();
    }

    @NonNull
    @Override
    protected String getScriptVersionParamValue() {
        return "111";
    }

    @NonNull
    @Override
    public Map<String, String> getEventParams(Context context) {
        Map<String, String> params = super.getEventParams(context);

        String pageUrl = getPageUrl();
        if (pageUrl != null) {
            // Page URL and referrer are each cut to 499 characters; null values omit the parameter
            // entirely.
            params.put("href", UtilsAudience.truncate(pageUrl, 499));
        }

        String referrer = getReferrer();
        if (referrer != null) {
            params.put("ref", UtilsAudience.truncate(referrer, 499));
        }

        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetpanelEvent)) return false;
        // The base comparison runs first, so the two events must already match on type, host,
        // identifier and extras.
        if (!super.equals(o)) return false;

        NetpanelEvent that = (NetpanelEvent) o;

        if (referrer != null ? !referrer.equals(that.referrer) : that.referrer != null) return false;
        if (pageUrl != null ? !pageUrl.equals(that.pageUrl) : that.pageUrl != null) return false;
        return customUserAgent != null ? customUserAgent.equals(that.customUserAgent) : that.customUserAgent == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (referrer != null ? referrer.hashCode() : 0);
        result = 31 * result + (pageUrl != null ? pageUrl.hashCode() : 0);
        result = 31 * result + (customUserAgent != null ? customUserAgent.hashCode() : 0);
        return result;
    }
}
