/*
 * Hands a resolved value from the resolving thread to a waiting thread through a latch with a
 * count of one.
 */
package com.gemius.sdk.internal.utils.resolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Simple callback blocking caller thread until value is resolved
 */
public class SimpleResolverCallback<T> implements Resolver.Callback<T> {
    private final CountDownLatch latch;
    private T value;

    public SimpleResolverCallback() {
        latch = new CountDownLatch(1);
        value = null;
    }

    public void onResolved(T value) {
        // The value is stored before the count drops, so a thread released from await reads the
        // stored value.
        this.value = value;
        latch.countDown();
    }

    public T awaitValue() throws InterruptedException {
        latch.await();
        return value;
    }

    public T awaitValue(long timeout, TimeUnit unit) throws InterruptedException {
        // The boolean from await is ignored, so on timeout this returns whatever has been stored,
        // which is null if onResolved has not run.
        latch.await(timeout, unit);
        return value;
    }
}
