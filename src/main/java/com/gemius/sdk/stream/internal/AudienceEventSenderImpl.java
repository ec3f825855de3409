/*
 * Sends an event by calling its own sendEvent method, adding nothing else.
 */
package com.gemius.sdk.stream.internal;

import com.gemius.sdk.audience.AudienceEvent;

public class AudienceEventSenderImpl implements AudienceEventSender {
    @Override
    public void sendEvent(AudienceEvent audienceEvent) {
        audienceEvent.sendEvent();
    }
}
