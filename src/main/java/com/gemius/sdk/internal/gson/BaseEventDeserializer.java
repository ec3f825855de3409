/*
 * Chooses the concrete event class when Gson reads a BaseEvent: a JSON object whose
 * "netpanelEvent" property is true becomes a NetpanelEvent, and every other input becomes an
 * AudienceEvent. This reads back the marker that NetpanelEventTypeAdapter writes.
 */
package com.gemius.sdk.internal.gson;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.gemius.sdk.audience.NetpanelEvent;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Converts an Event JSON to a matching enforced object, a {@link NetpanelEvent} or a {@link AudienceEvent}
 */
public class BaseEventDeserializer implements JsonDeserializer<BaseEvent> {

    /**
     * Must stay equal to the marker that NetpanelEventTypeAdapter writes, or saved Netpanel events
     * would be read back as AudienceEvent.
     */
    private static final String NETPANEL_EVENT_MARKER_PROPERTY = "netpanelEvent";

    @Override
    public BaseEvent deserialize(final JsonElement json,
                                 final Type typeOfT,
                                 final JsonDeserializationContext context) throws JsonParseException {

        // The property has to be present and true. For example, {"netpanelEvent": false} or a
        // missing property falls through to AudienceEvent.
        if (json.isJsonObject() && json.getAsJsonObject().has(NETPANEL_EVENT_MARKER_PROPERTY)
                && json.getAsJsonObject().get(NETPANEL_EVENT_MARKER_PROPERTY).getAsBoolean()) {
            // Deserializing into the concrete class lets Gson use that class's adapter rather than
            // calling this deserializer again.
            return context.deserialize(json, NetpanelEvent.class);
        }
        return context.deserialize(json, AudienceEvent.class);
    }

}
