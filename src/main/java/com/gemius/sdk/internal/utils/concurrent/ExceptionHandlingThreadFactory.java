package com.gemius.sdk.internal.utils.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * {@code ExceptionHandlingThreadFactory} decorates {@link ThreadFactory} to attach an
 * {@link java.lang.Thread.UncaughtExceptionHandler} to all newly created threads, so that uncaught
 * exceptions are passed to the specified exception handler.
 */
@SuppressWarnings("unused")
public class ExceptionHandlingThreadFactory extends ThreadFactoryDecorator {
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * Constructs {@code ExceptionHandlingThreadFactory} using the default delegate factory.
     *
     * @param uncaughtExceptionHandler uncaught exception handler to be attached (applied) to threads returned
     *                                 by this factory.
     * @see ThreadFactory
     * @see java.lang.Thread.UncaughtExceptionHandler
     */
    public ExceptionHandlingThreadFactory(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // Uses the default GroupingThreadFactory as delegate.
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    /**
     * Constructs {@code ExceptionHandlingThreadFactory}. Returned threads' groups will be determined by the
     * provided {@code delegate} factory.
     *
     * @param uncaughtExceptionHandler uncaught exception handler to be attached (applied) to threads
     * returned by this factory.
     * @param delegate                 factory used to create new threads. Threads returned by this factory will be
     *                                 decorated with {@link java.lang.Thread.UncaughtExceptionHandler}.
     * @see ThreadFactory
     * @see java.lang.Thread.UncaughtExceptionHandler
     */
    public ExceptionHandlingThreadFactory(Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                                          ThreadFactory delegate) {
        // The delegate decides the threads' group.
        super(delegate);
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    @Override
    protected Thread decorate(Thread thread) {
        // Replaces any handler the delegate set; exceptions still end the thread, unlike
        // ExceptionCatchingThreadFactory.
        thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
        return thread;
    }
}
