package com.gemius.sdk.internal.utils.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * {@code ExceptionCatchingThreadFactory} provides an ability to attach an {@link Thread.UncaughtExceptionHandler}
 * to all newly created threads, so that all exceptions thrown within these threads
 * are properly handled by specified exception handler and don't cause abnormal execution termination.
 */

public class ExceptionCatchingThreadFactory extends ThreadFactoryDecorator {

    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * Constructs ExceptionCatchingThreadFactory using the default delegate factory.
     *
     * @param uncaughtExceptionHandler uncaught exception handler to be attached (applied) to threads returned
     * by this factory.
     *
     * @see ThreadFactory
     * @see Thread.UncaughtExceptionHandler
     */
    public ExceptionCatchingThreadFactory(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // Uses the no-argument superclass constructor, so threads come from a default
        // GroupingThreadFactory.
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    /**
     * Constructs ExceptionCatchingThreadFactory. Returned threads' groups will be determined by the factory passed.
     *
     * @param uncaughtExceptionHandler uncaught exception handler to be attached to threads returned by this factory.
     * @param delegate factory used to create new threads. Threads returned by this factory will be decorated with
     * {@link java.lang.Thread.UncaughtExceptionHandler}.
     *
     * @see ThreadFactory
     * @see Thread.UncaughtExceptionHandler
     */
    public ExceptionCatchingThreadFactory(Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                                          ThreadFactory delegate) {
        super(delegate);
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
    }

    @Override
    protected Thread decorate(final Thread thread) {
        // The delegate's thread is never started; only its run method is called, so the wrapped
        // Runnable runs inside this block and any Throwable reaches the handler instead of ending
        // the thread abnormally.
        Runnable catchingBlock = new Runnable() {
            @Override
            public void run() {
                try {
                    thread.run();
                } catch (Throwable t) {
                    // Thread.currentThread() here is the new wrapping thread, not the one passed
                    // to decorate.
                    uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
                }
            }
        };

        // A fresh thread copies group, name, handler, priority, class loader and daemon flag from
        // the delegate's thread, so other decorators' settings survive the wrapping.
        Thread newThread = new Thread(thread.getThreadGroup(), catchingBlock, thread.getName());
        newThread.setUncaughtExceptionHandler(thread.getUncaughtExceptionHandler());
        newThread.setPriority(thread.getPriority());
        newThread.setContextClassLoader(thread.getContextClassLoader());
        newThread.setDaemon(thread.isDaemon());
        return newThread;
    }
}
