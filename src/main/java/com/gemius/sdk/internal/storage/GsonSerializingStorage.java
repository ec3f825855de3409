package com.gemius.sdk.internal.storage;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * A {@link Storage} of an arbitrary object that persists it as a JSON in an underlying {@link Storage} of type {@link Storage}&lt;{@link String}&gt;
 */
public class GsonSerializingStorage<T> implements Storage<T> {

    private final Type typeOfT;
    private final Storage<String> stringStorage;
    private final Gson gson;

    /**
     * @param gson          a {@link Gson} instance to use for (de)serialization
     * @param typeOfT       the type to serialize
     * @param stringStorage the underlying {@link Storage} where the serialized JSON will be persisted
     */
    public GsonSerializingStorage(final Gson gson,
                                  final Type typeOfT,
                                  final Storage<String> stringStorage) {
        this.typeOfT = typeOfT;
        this.stringStorage = stringStorage;
        this.gson = gson;
    }

    @Override
    public @Nullable
    T read() {
        final String json = stringStorage.read();
        // Missing data reads as null rather than failing in Gson.
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, typeOfT);
    }

    @Override
    public void write(final T value) {
        // Serializes with the declared type, so generic and polymorphic types use that type's
        // adapter.
        stringStorage.write(gson.toJson(value, typeOfT));
    }
}
