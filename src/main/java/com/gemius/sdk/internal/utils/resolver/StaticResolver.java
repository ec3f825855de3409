/*
 * Resolver with a value fixed at construction: get returns it, and resolve hands it to the
 * callback at once on the calling thread, so the callback must be non-null.
 */
package com.gemius.sdk.internal.utils.resolver;

public class StaticResolver<T> implements Resolver<T> {
    private final T value;

    public StaticResolver(T value) {
        this.value = value;
    }

    @Override
    public void resolve(Callback<T> callback) {
        callback.onResolved(value);
    }

    @Override
    public T get() {
        return value;
    }
}
