package com.gemius.sdk.internal.utils.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * This implementation of {@link ThreadFactory} sets the specified priority for all newly created {@link Thread}s.
 */
@SuppressWarnings("unused")
public class PriorityThreadFactory extends ThreadFactoryDecorator {

    private final int priority;

    /**
     * Construct priority thread factory with specified priority and default thread factory used to create new threads.
     *
     * @param priority the priority of new threads.
     *
     * @see Thread#setPriority(int)
     */
    public PriorityThreadFactory(int priority) {
        // Uses the default GroupingThreadFactory as delegate.
        this.priority = priority;
    }

    /**
     * Construct priority thread factory with specified priority and thread factory used to create new threads.
     *
     * @param priority the priority of new threads.
     * @param delegate the factory used to create new threads
     *
     * @see Thread#setPriority(int)
     */
    public PriorityThreadFactory(int priority, ThreadFactory delegate) {
        super(delegate);
        this.priority = priority;
    }

    @Override
    protected Thread decorate(Thread thread) {
        // Thread.setPriority rejects values outside MIN_PRIORITY to MAX_PRIORITY when each thread
        // is made, not at construction.
        thread.setPriority(priority);
        return thread;
    }
}
