/*
 * Wraps Gson's delegate adapter for NetpanelEvent so that every written object carries
 * "netpanelEvent": true. BaseEventDeserializer relies on that marker to restore the concrete type
 * from a List of BaseEvent, while reading is passed unchanged to the delegate.
 */
package com.gemius.sdk.internal.gson;

import com.gemius.sdk.audience.NetpanelEvent;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A {@link TypeAdapter} for Netpanel events, that persists the 'netpanelEvent' JSON marker property on serialization
 */
public class NetpanelEventTypeAdapter extends TypeAdapter<NetpanelEvent> {

    /**
     * The adapter that Gson would have used without this wrapper.
     */
    private final TypeAdapter<NetpanelEvent> defaultTypeAdapter;

    private static final String NETPANEL_EVENT_MARKER_PROPERTY = "netpanelEvent";

    public NetpanelEventTypeAdapter(final TypeAdapter<NetpanelEvent> delegateAdapter) {
        defaultTypeAdapter = delegateAdapter;
    }

    @Override
    public void write(final JsonWriter out, final NetpanelEvent value) throws IOException {
        // Building a tree first makes the delegate's output editable before anything reaches the
        // stream.
        final JsonObject jsonObject = defaultTypeAdapter.toJsonTree(value).getAsJsonObject();
        jsonObject.addProperty(NETPANEL_EVENT_MARKER_PROPERTY, true);
        // jsonValue writes the edited object as raw JSON in the place of this value.
        out.jsonValue(jsonObject.toString());
    }

    @Override
    public NetpanelEvent read(final JsonReader in) throws IOException {
        // Reading ignores the marker and hands the whole object to the delegate.
        return defaultTypeAdapter.read(in);
    }
}
