package com.gemius.sdk.internal.utils.concurrent;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This implementation of {@link ThreadFactory} sets names for newly created {@link Thread}s. Names
 * are formed by naming prefix and incrementing counter (similar to the
 * {@link java.util.concurrent.Executors#defaultThreadFactory() default thread factory}).
 */

public class IncrementallyNamedThreadFactory extends ThreadFactoryDecorator {

    private final String baseName;
    /**
     * Atomic so concurrent newThread calls never reuse a number.
     */
    private final AtomicInteger counter = new AtomicInteger();

    /**
     * Create incremental name thread factory.
     *
     * @param baseName the naming prefix
     */
    public IncrementallyNamedThreadFactory(@NonNull String baseName) {
        // The base name also names the thread group of the default delegate.
        super(baseName);
        this.baseName = baseName;
    }

    /**
     * Create incremental name thread factory.
     *
     * @param baseName the naming prefix
     */
    public IncrementallyNamedThreadFactory(@NonNull String baseName, ThreadFactory delegate) {
        super(delegate);
        this.baseName = baseName;
    }

    @Override
    protected Thread decorate(Thread thread) {
        // incrementAndGet starts at 1, so with base name "io" threads are named "io-1", "io-2" and
        // so on.
        thread.setName(baseName + '-' + counter.incrementAndGet());
        return thread;
    }
}
