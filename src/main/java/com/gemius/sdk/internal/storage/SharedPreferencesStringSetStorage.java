package com.gemius.sdk.internal.storage;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/**
 * A {@link Storage} implementation backed by {@link SharedPreferences}
 */
public class SharedPreferencesStringSetStorage implements Storage<Set<String>> {

    private final SharedPreferences sharedPreferences;
    private final String key;

    /**
     * @param sharedPreferences the {@link SharedPreferences} that will be used to read and write the data
     * @param key               the key in the {@link SharedPreferences} the data will be written to and read from
     */
    public SharedPreferencesStringSetStorage(final SharedPreferences sharedPreferences, final String key) {
        this.sharedPreferences = sharedPreferences;
        this.key = key;
    }

    @Override
    public Set<String> read() {
        // Defaults to an empty set when the key is absent. The returned set belongs to
        // SharedPreferences and must not be modified.
        return sharedPreferences.getStringSet(key, Collections.<String>emptySet());
    }

    @Override
    public void write(final Set<String> value) {
        // apply() persists asynchronously. A null value removes the key.
        sharedPreferences.edit().putStringSet(key, value).apply();
    }
}
