package com.gemius.sdk.internal.utils.concurrent;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

/**
 * This implementation of {@link ThreadFactory} sets the same name for all newly created {@link Thread}s.
 */

public class NamedThreadFactory extends ThreadFactoryDecorator {

    private final String name;

    /**
     * Create named thread factory.
     *
     * @param name the thread name
     */
    public NamedThreadFactory(@NonNull String name) {
        // The name also names the thread group of the default delegate.
        super(name);
        this.name = name;
    }

    /**
     * Create named thread factory.
     *
     * @param name the thread name
     */
    public NamedThreadFactory(@NonNull String name, ThreadFactory delegate) {
        super(delegate);
        this.name = name;
    }

    @Override
    protected Thread decorate(Thread thread) {
        // Every thread gets the same name, so names do not tell threads apart.
        thread.setName(name);
        return thread;
    }
}
