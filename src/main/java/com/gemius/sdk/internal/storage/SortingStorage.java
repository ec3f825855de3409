package com.gemius.sdk.internal.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link Storage} implementation backed by other {@link Storage} which sorts events according to its
 * {@link Comparator}
 */
public class SortingStorage<T> implements Storage<List<T>> {

    private final Storage<Set<T>> delegate;
    private final Comparator<T> comparator;

    public SortingStorage(final Comparator<T> comparator, final Storage<Set<T>> delegate) {
        this.delegate = delegate;
        this.comparator = comparator;
    }

    /**
     * Returns a sorted list of T.
     *
     * @return a sorted copy of the T set.
     */
    @Override
    public List<T> read() {
        // Copying into a list allows sorting; the delegate must not return null.
        final List<T> list = new ArrayList<>(delegate.read());
        Collections.sort(list, comparator);
        return list;
    }

    @Override
    public void write(final List<T> value) {
        // Converting to a set drops duplicates and the list order; order is restored only on read.
        delegate.write(new HashSet<>(value));
    }
}
