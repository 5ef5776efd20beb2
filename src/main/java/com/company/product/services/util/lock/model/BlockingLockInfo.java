/*
 * Immutable record of one lock that stands in the way of a request: who owns it, why it was taken
 * and whether it is exclusive. A refused LockResult carries a list of these, and LockContainer
 * passes the first one on.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants;

/**
 * A lock already held that keeps a request from being granted.
 */
public final class BlockingLockInfo {

    private final LockOwner lockOwner;
    private final LockingConstants.LOCK_REASON lockReason;
    /**
     * False for a shared blocking lock; the two-argument constructor always sets true.
     */
    private final boolean exclusive;

    /**
     * The info of an exclusive lock.
     */
    public BlockingLockInfo(LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        this(lockOwner, lockReason, true);
    }

    public BlockingLockInfo(LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, boolean exclusive) {
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
        this.exclusive = exclusive;
    }

    public LockOwner getLockOwner() {
        return lockOwner;
    }

    public LockingConstants.LOCK_REASON getLockReason() {
        return lockReason;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public String toString() {
        return "BlockingLockInfo{owner=" + lockOwner + ", reason=" + lockReason + ", exclusive=" + exclusive + '}';
    }
}
