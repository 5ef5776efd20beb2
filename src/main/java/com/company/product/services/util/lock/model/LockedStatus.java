/*
 * Immutable snapshot of what kind of locks an item carries and why; the exclusive and shared flags
 * are independent and set by the caller.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants;

import java.util.Collection;
import java.util.Collections;

/**
 * The locks held on an item now.
 */
public final class LockedStatus {

    private final boolean exclusive;
    private final boolean shared;
    private final Collection<LockingConstants.LOCK_REASON> lockReasons;

    public LockedStatus(boolean exclusive, boolean shared, Collection<LockingConstants.LOCK_REASON> lockReasons) {
        this.exclusive = exclusive;
        this.shared = shared;
        // Null becomes an empty list; otherwise a read-only view is kept over the caller's
        // collection, so it reflects later changes to that collection.
        this.lockReasons = lockReasons == null ? Collections.emptyList() : Collections.unmodifiableCollection(lockReasons);
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isLocked() {
        // True when either kind of lock is held.
        return exclusive || shared;
    }

    /**
     * The reasons of the held locks (those given).
     */
    public Collection<LockingConstants.LOCK_REASON> getLockReasons() {
        return lockReasons;
    }
}
