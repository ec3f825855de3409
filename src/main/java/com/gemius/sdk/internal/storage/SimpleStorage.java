package com.gemius.sdk.internal.storage;

/**
 * A {@link Storage} that keeps the value in memory only; it is lost with the process.
 */
public class SimpleStorage<T> implements Storage<T> {

    /**
     * volatile so a write on one thread is seen by reads on others. A read followed by a write is
     * still not atomic.
     */
    private volatile T value;

    @Override
    public T read() {
        return value;
    }

    @Override
    public void write(T value) {
        this.value = value;
    }
}
