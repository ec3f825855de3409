package com.gemius.sdk.internal.utils.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * This is base abstract implementation of {@link ThreadFactory} supporting thread modifications like setting name,
 * priority, exception handler etc. It acts as a decorator by providing a {@literal decorate} method
 * which has to be implemented by sub-classes. This method will be invoked for each new {@link Thread} created by
 * this factory and can be used to modify this thread.
 */
public abstract class ThreadFactoryDecorator implements ThreadFactory {

    private final ThreadFactory delegate;

    /**
     * Without a delegate, threads come from a GroupingThreadFactory.
     */
    public ThreadFactoryDecorator() {
        this(new GroupingThreadFactory());
    }

    public ThreadFactoryDecorator(String threadGroupName) {
        this(new GroupingThreadFactory(threadGroupName));
    }

    public ThreadFactoryDecorator(ThreadGroup threadGroup) {
        this(new GroupingThreadFactory(threadGroup));
    }

    /**
     * The delegate may itself be a decorator, so decorators can be chained.
     */
    public ThreadFactoryDecorator(ThreadFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * This method has to be implemented by sub-classes to modify (decorate) the thread.
     *
     * @param thread the newly created thread that newThread method is about to return.
     * @return thread to return
     */
    protected abstract Thread decorate(Thread thread);

    @Override
    public final Thread newThread(Runnable r) {
        // The delegate creates the thread; subclasses only adjust it, and whatever decorate
        // returns is what callers receive.
        Thread thread = delegate.newThread(r);
        return decorate(thread);
    }
}
