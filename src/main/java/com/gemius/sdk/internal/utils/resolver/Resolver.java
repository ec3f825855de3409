package com.gemius.sdk.internal.utils.resolver;

public interface Resolver<T> {

    /**
     * May be invoked on any thread and, for some resolvers, synchronously within resolve.
     */
    interface Callback<T> {
        void onResolved(T value);
    }

    /**
     * Resolves given value asynchronously. Resolved value is provided to callback.
     *
     * @param callback function called when value is resolved
     */
    void resolve(final Callback<T> callback);

    /**
     * Resolves given value synchronously.
     *
     * @return resolved value
     */
    T get();
}
