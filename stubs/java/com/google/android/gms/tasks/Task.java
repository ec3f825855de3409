// Stand-in for the (unavailable) Google Play services class of the same name, for builds and tests here.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * A task that is already complete, with a result or an exception.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnCompleteListener(Executor executor, final OnCompleteListener<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        // The real Task throws RuntimeExecutionException for a failed task, not
        // IllegalStateException.
        if (exception != null) {
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
