/*
 * Defines one operation that hands an AudienceEvent off for sending.
 */
package com.gemius.sdk.stream.internal;

import com.gemius.sdk.audience.AudienceEvent;

public interface AudienceEventSender {
    void sendEvent(AudienceEvent audienceEvent);
}
