/*
 * lock may fail with a checked LockException, while unlock declares no checked exception.
 */
package com.company.product.api.plugin.misc.lock;

/**
 * A lock of the program that a plugin takes and releases around its work.
 */
public interface Lock {

    void lock() throws LockException;

    void unlock();
}
