package com.gemius.sdk.audience;

import android.content.Context;

import com.gemius.sdk.audience.internal.AudienceEventManager;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.config.Config;

/**
 * Configuration object for Audience.
 */
public final class AudienceConfig extends BaseConfig {

    /**
     * Created eagerly with the class, so defaults below apply before any app configuration.
     */
    private static final AudienceConfig sInstance = new AudienceConfig();

    private boolean bufferedMode = false;
    /**
     * Null means automatic flushing is off; boxed so "never set" differs from any number.
     */
    private Integer flushInterval = null;
    private boolean powerSavingMode = false;

    /**
     * Defaults: 1000 buffered events and a timeout of 604800 seconds, which is 7 days.
     */
    private AudienceConfig() {
        bufferSize = 1000;
        bufferingTimeout = 604800;
    }

    public static AudienceConfig getSingleton() {
        return sInstance;
    }

    /**
     * Get automatic flush buffer interval (in seconds)
     *
     * @return flush interval (in seconds)
     * @see #setBufferFlushInterval(int)
     */
    public Integer getBufferFlushInterval() {
        return flushInterval;
    }

    /**
     * Set automatic flush buffer interval (disabled by default).
     *
     * @param sec timeout to flush the buffer
     */
    public void setBufferFlushInterval(int sec) {
        try {
            // Setting the same value again is a no-op, so the event manager is not touched.
            if (Integer.valueOf(sec).equals(flushInterval)) {
                return;
            }

            flushInterval = sec;

            // Before dependencies exist the value is only stored; the event manager is updated
            // only if it can be reached now.
            if (Dependencies.isInitialized()) {
                Dependencies dependencies = Dependencies.get();
                Context context = dependencies.getAppContext();

                if (context != null) {
                    AudienceEventManager sender = AudienceEventManager.getSingleton(context);
                    sender.setFlushInterval(sec);
                }
            }
        } catch (Throwable e) {
            // Report the error before rethrowing it

            safeReportFatalError(e);

            throw e;
        }
    }

    /**
     * Check if buffered mode is enabled (see {@link #setBufferedMode(boolean)}).
     */
    public boolean getBufferedMode() {
        return bufferedMode;
    }

    /**
     * Switch buffered mode on or off. Finishing buffered mode ({@code active == false}) sends hits already stored
     * in the buffer.
     *
     * @param active whether we should switch to buffered mode or finish it
     */
    public void setBufferedMode(boolean active) {
        try {
            if (bufferedMode == active) {
                return;
            }

            bufferedMode = active;

            // Only switching buffering off triggers a send of stored hits; switching it on just
            // changes the flag.
            if (!bufferedMode && Dependencies.isInitialized()) {
                Dependencies dependencies = Dependencies.get();
                Context context = dependencies.getAppContext();

                if (context != null) {
                    AudienceEventManager sender = AudienceEventManager.getSingleton(context);
                    // false means the buffering timeout is still honoured for this flush.
                    sender.sendBuffer(context, false);
                }
            }
        } catch (Throwable e) {
            // Report the error before rethrowing it

            safeReportFatalError(e);

            throw e;
        }
    }

    /**
     * Check if power saving mode is enabled.
     */
    public boolean getPowerSavingMode() {
        return powerSavingMode;
    }

    /**
     * Enable or disable power saving mode.
     *
     * @param active whether power saving mode should be enabled
     */
    public void setPowerSavingMode(boolean active) {
        try {
            if (powerSavingMode == active) {
                return;
            }

            powerSavingMode = active;

            if (Dependencies.isInitialized()) {
                Dependencies dependencies = Dependencies.get();
                Context context = dependencies.getAppContext();

                if (context != null) {
                    AudienceEventManager eventManager = AudienceEventManager.getSingleton(context);
                    eventManager.setPowerSavingMode(active);
                }
            }
        } catch (Throwable e) {
            // Report the error before rethrowing it

            safeReportFatalError(e);

            throw e;
        }
    }

    /**
     * Reports only when dependencies exist, so a failure before initialisation does not trigger a
     * second error inside the catch block.
     */
    private void safeReportFatalError(Throwable e) {
        if (Dependencies.isInitialized()) {
            Dependencies.get().getErrorReporter().reportFatalError(e);
        }
    }

    /**
     * Set the host name which hits should be sent to.
     */
    @Override
    public void setHitCollectorHost(String hitCollectorHost) throws IllegalArgumentException {
        super.setHitCollectorHost(hitCollectorHost);

        // Repeats the hit domain update done by the base setter, and also runs when the host is
        // null, which the base setter skips.
        Config.get().getCookieHelperConfig().setHitDomain(hitCollectorHost, true);
    }
}
