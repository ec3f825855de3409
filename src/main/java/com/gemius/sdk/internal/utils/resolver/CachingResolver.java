/*
 * Resolver that serves a value from storage and asks the wrapped resolver only when storage reads
 * null. Whatever the delegate returns is written back to storage before it is handed on. resolve
 * and get share this path, while getCached reads storage alone.
 */
package com.gemius.sdk.internal.utils.resolver;

import com.gemius.sdk.internal.storage.Storage;

public class CachingResolver<T> implements Resolver<T> {

    private final Resolver<T> delegate;
    private final Storage<T> storage;

    public CachingResolver(Storage<T> storage, Resolver<T> resolver) {
        this.delegate = resolver;
        this.storage = storage;
    }

    public void resolve(final Resolver.Callback<T> callback) {
        final T value = readFromCache();
        if (value != null) {
            callback.onResolved(value);
        } else {
            delegate.resolve(new Callback<T>() {
                @Override
                public void onResolved(T value) {
                    // Storage is updated before the caller's callback runs, so code in that
                    // callback already sees the value through get or getCached.
                    updateCache(value);
                    callback.onResolved(value);
                }
            });
        }
    }

    public T get() {
        T value = readFromCache();
        if (value != null) {
            return value;
        }
        value = delegate.get();
        updateCache(value);
        return value;
    }

    public T getCached() {
        return readFromCache();
    }

    protected void updateCache(T value) {
        storage.write(value);
    }

    protected final T readFromCache() {
        return storage.read();
    }
}
