package com.gemius.sdk.audience;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.gemius.sdk.internal.config.Config;
import com.gemius.sdk.internal.log.UserLog;
import com.gemius.sdk.internal.utils.UriUtils;

import java.util.Map;

/**
 * Shared settings for one event family; events copy host and script identifier from it when
 * constructed.
 */
public abstract class BaseConfig {
    protected int bufferSize;
    protected int bufferingTimeout;
    protected String scriptIdentifier;
    protected Uri hitCollectorHost;
    protected Map<String, String> extraParameters;

    /**
     * Get the size of buffer.
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Set the size of buffer (number of stored events).
     *
     * @param size number of events
     *
     * @throws IllegalArgumentException buffer size must be >= 1.
     */
    public void setBufferSize(int size) throws IllegalArgumentException {
        // Zero or negative sizes are rejected; values 1 to 9 are accepted with a warning only.
        if (size <= 0) {
            throw new IllegalArgumentException("Audience: buffer size must be >= 1");
        }

        if (size < 10) {
            UserLog.w("Audience: buffer size is low, consider increasing it to avoid dropping of hits");
        }

        bufferSize = size;
    }

    /**
     * Get buffering timeout value (in seconds).
     */
    public int getBufferingTimeout() {
        return bufferingTimeout;
    }

    /**
     * Set buffering timeout (in seconds).
     *
     * @param timeout buffering timeout (in seconds)
     *
     * @throws IllegalArgumentException timeout must be >= 1.
     */
    public void setBufferingTimeout(int timeout) throws IllegalArgumentException {
        // Same rule as buffer size: must be at least 1, below 10 only warns.
        if (timeout <= 0) {
            throw new IllegalArgumentException("Audience: buffering timeout must be >= 1");
        }

        if (timeout < 10) {
            UserLog.w("Audience: buffering timeout is low, consider increasing it to avoid dropping of hits");
        }

        bufferingTimeout = timeout;
    }

    /**
     * Gets the map of extra parameters used in Audience pixel.
     */
    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }

    /**
     * Sets the custom map of extra parameters that will be sent along with event.
     *
     * @param extraParameters the custom map of extra parameters.
     */
    public void setExtraParameters(Map<String, String> extraParameters) {
        // Stored as given, not copied, so later changes to the caller's map are seen by events.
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
     * Get the host which Audience collector belongs to, for example: https://collector.example/redot.gif
     */
    public Uri getHitCollectorHostUri() {
        return hitCollectorHost;
    }

    /**
     * Set the host name which hits should be sent to.
     * Notice that this changes the value for {@link #hitCollectorHost}.
     *
     * @param hitCollectorHost Audience collector host URI
     * @throws IllegalArgumentException given host is malformed.
     */
    public void setHitCollectorHost(String hitCollectorHost) throws IllegalArgumentException {
        // Null clears the host without scheme checks or a hit domain update.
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

        // Throws for a non-https URI, before the field is changed, so a rejected value leaves the
        // old host in place.
        UriUtils.requireHttpsScheme(hitCollectorHost);

        this.hitCollectorHost = hitCollectorHost;

        Config.get().getCookieHelperConfig().setHitDomain(hitCollectorHost.toString(), true);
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
}
