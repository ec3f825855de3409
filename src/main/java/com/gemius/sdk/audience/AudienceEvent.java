package com.gemius.sdk.audience;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gemius.sdk.audience.internal.AudienceDependencies;
import com.gemius.sdk.audience.internal.AudienceEventManager;
import com.gemius.sdk.internal.Dependencies;
import com.gemius.sdk.internal.errorreport.ErrorReporter;

/**
 * Audience event that will be sent to Audience Hit collector.
 */
public class AudienceEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Create and initialize an Audience event.
     *
     * @param context application context
     */
    public AudienceEvent(Context context) {
        // Uses the application context so the dependencies never hold an activity.
        AudienceDependencies.init(context.getApplicationContext());
    }

    /**
     * Send the buffered hits.
     *
     * @param force whether it should ignore buffering timeout (always flush buffer at once).
     */
    public static void flushBuffer(boolean force) {
        // Dependencies.get is outside the try, so a failure there is not reported, only thrown.
        Dependencies dependencies = Dependencies.get();
        ErrorReporter errorReporter = dependencies.getErrorReporter();
        try {
            Context appContext = dependencies.getAppContext();
            // force true sends regardless of the buffering timeout.
            AudienceEventManager.getSingleton(appContext).sendBuffer(appContext, force);
        } catch (Throwable e) {
            errorReporter.reportFatalError(e);
            throw e;
        }
    }

    public static long lastSendTS() {
        Dependencies dependencies = Dependencies.get();
        ErrorReporter errorReporter = dependencies.getErrorReporter();
        try {
            Context appContext = dependencies.getAppContext();
            return AudienceEventManager.getSingleton(appContext).lastSendTS();
        } catch (Throwable e) {
            errorReporter.reportFatalError(e);
            throw e;
        }
    }

    @NonNull
    @Override
    protected String getScriptVersionParamValue() {
        // Value of the "l" parameter sent in every Audience hit.
        return "60";
    }

    /**
     * Register the event in {@link AudienceEventManager}, in order to schedule sending request to Audience Hit Collector.
     *
     * @throws java.lang.IllegalArgumentException missing script identifier.
     */
    @Override
    public void sendEvent() throws IllegalArgumentException {
        // Validates first; an invalid event throws and is never queued.
        super.sendEvent();

        AudienceEventManager eventManager = AudienceDependencies.get().getAudienceEventManager();
        eventManager.addEventToQueue(this);
    }

    @Override
    protected BaseConfig getConfig() {
        return AudienceConfig.getSingleton();
    }

    /**
     * Return a human-readable string with event details.
     */
    @NonNull
    @Override
    public String toString() {
        return "AudienceEvent{"
                + "eventType=" + eventType
                + ", hitCollectorHost=" + hitCollectorHost
                + ", scriptIdentifier='" + scriptIdentifier + '\''
                + ", extraParameters=" + extraParameters
                + '}';
    }
}
