package com.gemius.sdk.audience;

import android.content.Context;

import com.gemius.sdk.audience.internal.NetpanelEventManager;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.errorreport.ErrorReporter;

/**
 * Configuration for Netpanel.
 */
public final class NetpanelConfig extends BaseConfig {

    /**
     * Netpanel keeps ten times as many events as Audience by default (10000), with the same 7-day
     * timeout.
     */
    private static final NetpanelConfig sInstance = new NetpanelConfig();

    private String netPanelUID;

    private NetpanelConfig() {
        bufferSize = 10000;
        bufferingTimeout = 604800;
    }

    public static NetpanelConfig getSingleton() {
        return sInstance;
    }

    /**
     * Send events that are stored in the Netpanel buffer.
     *
     * @param context application context
     */
    public static void sendBufferedEvents(Context context) {
        Context applicationContext = context.getApplicationContext();
        Dependencies dependencies = Dependencies.init(applicationContext);
        ErrorReporter errorReporter = dependencies.getErrorReporter();
        try {
            // Sends the queue whether the manager is new or already existed; a send already
            // running carries on instead.
            NetpanelEventManager.getSingleton(applicationContext).sendBuffer(applicationContext);
        } catch (Throwable e) {
            errorReporter.reportFatalError(e);
            throw e;
        }
    }

    public String getNetPanelUID() {
        return netPanelUID;
    }

    /**
     * Netpanel uses this parameter to identify devices and link hits to test subjects.
     *
     * @param netPanelUID NetPanel user ID
     */
    public void setNetPanelUID(String netPanelUID) {
        this.netPanelUID = netPanelUID;
    }
}
