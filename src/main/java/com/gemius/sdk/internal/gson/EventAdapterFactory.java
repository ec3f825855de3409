package com.gemius.sdk.internal.gson;

import androidx.annotation.Nullable;

import com.gemius.sdk.audience.NetpanelEvent;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * A {@link TypeAdapterFactory} for serialize events so that they are enforced to be either a
 * {@link NetpanelEvent} or a {@link com.gemius.sdk.audience.AudienceEvent AudienceEvent}, because Netpanel Events
 * must persist that flag even if they are put into a List&lt;BaseEvent&gt;
 */
public class EventAdapterFactory implements TypeAdapterFactory {


    @Override
    public @Nullable
    <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // Exact class match only: subclasses of NetpanelEvent and BaseEvent itself fall through to
        // the default adapter.
        if (type.getType() == NetpanelEvent.class) {
            // The delegate is the adapter Gson would use without this factory, so wrapping it does
            // not recurse back here.
            return (TypeAdapter<T>) new NetpanelEventTypeAdapter(
                    gson.getDelegateAdapter(this, (TypeToken<NetpanelEvent>) type)
            );
        }
        // else : use the default serialization
        return null;
    }
}
