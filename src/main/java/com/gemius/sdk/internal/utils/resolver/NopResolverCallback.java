/*
 * Resolver callback that ignores the resolved value; onResolved does nothing.
 */
package com.gemius.sdk.internal.utils.resolver;

public class NopResolverCallback<T> implements Resolver.Callback<T> {
    @Override
    public void onResolved(T value) {
        // nop
    }
}
