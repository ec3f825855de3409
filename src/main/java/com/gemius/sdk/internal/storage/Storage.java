package com.gemius.sdk.internal.storage;

/**
 * An interface for reading and writing data from a certain storage. The storage can be backed by a database, files,
 * a networked data storage, etc.
 */
public interface Storage<T> {

    /**
     * Return the stored value of T or null if no value has been stored or it was removed.
     *
     * @return the current stored value
     */
    T read();


    /**
     * Write a new T value in the storage.
     *
     * @param value the value to store
     */
    void write(T value);
}
