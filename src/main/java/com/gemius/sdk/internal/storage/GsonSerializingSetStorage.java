package com.gemius.sdk.internal.storage;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link Storage} of a {@link Set} of objects that persists them in a collection of JSON strings. This type of
 * {@link Storage} is used for serializing arbitrary POJOs and persisting them in a certain underlying {@link Storage} of
 * type {@link Storage}&lt;{@link Set}&lt;{@link String}&gt;&gt;
 */
public class GsonSerializingSetStorage<T> implements Storage<Set<T>> {

    private final Type typeOfT;
    private final Storage<Set<String>> stringSetStorage;
    private final Gson gson;

    /**
     * @param gson             a {@link Gson} instance to use for (de)serialization
     * @param typeOfT          the type to serialize
     * @param stringSetStorage the underlying {@link Storage} of {@link Set<String>} where the serialized JSONs will be persisted
     */
    public GsonSerializingSetStorage(final Gson gson,
                                     final Type typeOfT,
                                     final Storage<Set<String>> stringSetStorage) {
        this.typeOfT = typeOfT;
        this.stringSetStorage = stringSetStorage;
        this.gson = gson;
    }

    @Override
    public Set<T> read() {
        final Set<String> jsons = stringSetStorage.read();
        // A null or empty stored set reads as an empty set, so callers never get null.
        if (jsons == null || jsons.isEmpty()) {
            return Collections.emptySet();
        }
        // Equal deserialized objects collapse into one entry.
        final Set<T> values = new HashSet<>();
        for (final String json : jsons) {
            values.add(gson.<T>fromJson(json, typeOfT));
        }
        return values;
    }

    @Override
    public void write(final Set<T> value) {
        // Null is passed through so the underlying storage can clear the value.
        if (value == null) {
            stringSetStorage.write(null);
            return;
        }
        if (value.isEmpty()) {
            stringSetStorage.write(Collections.<String>emptySet());
            return;
        }

        // Items that serialize to identical JSON are stored once.
        final Set<String> jsons = new HashSet<>();
        for (final T item : value) {
            jsons.add(gson.toJson(item));
        }

        stringSetStorage.write(jsons);
    }
}
