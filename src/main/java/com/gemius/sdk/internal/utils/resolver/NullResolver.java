/*
 * Resolver that yields null: get returns null, and resolve reports null at once, skipping a null
 * callback.
 */
package com.gemius.sdk.internal.utils.resolver;

public class NullResolver<T> implements Resolver<T> {
    @Override
    public void resolve(Callback<T> callback) {
        if (callback != null) {
            callback.onResolved(null);
        }
    }

    @Override
    public T get() {
        return null;
    }
}
