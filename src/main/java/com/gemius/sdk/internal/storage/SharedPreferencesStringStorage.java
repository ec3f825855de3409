package com.gemius.sdk.internal.storage;

import android.content.SharedPreferences;

/**
 * A {@link Storage} implementation backed by {@link SharedPreferences}
 */
public class SharedPreferencesStringStorage implements Storage<String> {

    private final SharedPreferences sharedPreferences;
    private final String key;

    /**
     * @param sharedPreferences the {@link SharedPreferences} that will be used to read and write the data
     * @param key               the key in the {@link SharedPreferences} the data will be written to and read from
     */
    public SharedPreferencesStringStorage(final SharedPreferences sharedPreferences, final String key) {
        // Neither argument is checked here; a null SharedPreferences fails only at the first read
        // or write.
        this.sharedPreferences = sharedPreferences;
        this.key = key;
    }

    @Override
    public String read() {
        // Null when the key is absent.
        return sharedPreferences.getString(key, null);
    }

    /**
     * With apply() the in-memory value changes at once, so a read right after a write in this
     * process already sees it. Only the disk write is delayed.
     */
    @Override
    public void write(final String value) {
        // apply() persists asynchronously. A null value removes the key.
        sharedPreferences.edit().putString(key, value).apply();
    }
}
