/*
 * Shared view of one LockResult or of a LockContainer, so callers check either outcome the same
 * way.
 */
package com.company.product.services.util.lock.model;

/**
 * The outcome of a lock request, or of several.
 */
public interface Lock {

    boolean granted();

    default boolean notGranted() {
        return !granted();
    }

    /**
     * What blocked a refused lock, null when it was granted.
     */
    BlockingLockInfo getFirstBlockingLockInfo();
}
