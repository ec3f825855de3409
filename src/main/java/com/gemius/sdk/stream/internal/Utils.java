package com.gemius.sdk.stream.internal;

import java.util.Map;

public final class Utils {

    private Utils() {
    }

    /**
     * Puts the value's text under the key; a null value leaves the map unchanged.
     */
    public static void putNotNull(Map<String, String> map, String key, Integer value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    public static void putNotNull(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
