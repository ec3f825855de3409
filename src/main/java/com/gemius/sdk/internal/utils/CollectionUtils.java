package com.gemius.sdk.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for Collections type operations
 */
public class CollectionUtils {

    /**
     * Returns a new list containing all the elements of each {@link List} in the provided one.
     *
     * @param list a list with other lists whose elements has to be flattened
     * @param <E>  the type of the elements in the inner lists
     * @return a flat list containing all the elements of each inner list
     */
    public static <E> List<E> flatten(final List<List<E>> list) {
        // Capacity is the number of inner lists, only a starting guess.
        final List<E> flattened = new ArrayList<>(list.size());
        for (final List<E> innerList : list) {
            flattened.addAll(innerList);
        }
        return flattened;
    }

    /**
     * Join list elements with a character separator.
     *
     * @param objects list of elements to join
     * @param separator character separator used between elements
     * @return joined list as a String. i.e. ["a","b","c"] -> "a:b:c"
     */
    public static <T> String joinToString(@NonNull List<T> objects, char separator) {
        return joinToString(objects, Character.toString(separator));
    }

    /**
     * Join list elements with a charSequence separator.
     *
     * @param objects list of elements to join
     * @param separator charSequence used between elements
     * @return joined list as a String. i.e. ["a","b","c"] -> "a:=:b:=:c" with ":=:" as separator
     */
    @Nullable
    public static <T> String joinToString(@NonNull List<T> objects, @NonNull CharSequence separator) {
        // An empty list gives null rather than "", so callers must handle null.
        if (objects.isEmpty()) return null;
        // Each element's toString is called, so null elements throw.
        StringBuilder builder = new StringBuilder(objects.get(0).toString());
        for (int i = 1; i < objects.size(); i++) {
            builder.append(separator)
                    .append(objects.get(i).toString());
        }
        return builder.toString();
    }

    /**
     * Returns a list with the formatted map entries using the charSequence separator.
     *
     * @param map entries
     * @param separator entries separator
     * @return i.e {key1, value1} -> ["key1:value1", "key2:value2", "key3:value3"] with ":" as separator
     */
    public static <K, V> List<String> joinEntriesToString(final Map<K, V> map, char separator) {
        return joinEntriesToString(map, Character.toString(separator));
    }

    /**
     * Returns a list with the formatted map entries using the charSequence separator.
     *
     * @param map entries
     * @param separator entries separator
     * @return i.e {key1, value1} -> ["key1:=:value1", "key2:=:value2", "key3:=:value3"] with ":=:" as separator
     */
    public static <K, V> List<String> joinEntriesToString(final Map<K, V> map, CharSequence separator) {
        final Set<Map.Entry<K, V>> extraEntries = map.entrySet();
        final List<String> extraStrings = new ArrayList<>(extraEntries.size());
        for (final Map.Entry<K, V> entry : extraEntries) {
            // Null keys or values throw here. The order follows the map's own iteration order.
            extraStrings.add(entry.getKey().toString() + separator + entry.getValue().toString());
        }
        return extraStrings;
    }
}
