/*
 * Collects the LockResult objects of several requests and answers for them as one Lock. It is
 * granted only when every result in it is granted, and its blocker is the blocker of the first
 * refused result.
 */
package com.company.product.services.util.lock.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The results of several lock requests.
 */
public class LockContainer implements Lock {

    private final List<LockResult> locks = new ArrayList<>();
    /**
     * Fallback blocker, set only by the two-argument constructor; it is returned when no refused
     * result in the list reports one.
     */
    private BlockingLockInfo blockingLockInfo;

    public LockContainer() {
    }

    /**
     * A null list gives an empty container; the entries are copied into the container's own list,
     * so later changes to the argument are not seen.
     */
    public LockContainer(List<LockResult> locks) {
        if (locks != null) {
            this.locks.addAll(locks);
        }
    }

    /**
     * Locks kept from an earlier result, with the blocking info that result reported.
     */
    public LockContainer(List<LockResult> locks, BlockingLockInfo blockingLockInfo) {
        this(locks);
        this.blockingLockInfo = blockingLockInfo;
    }

    /**
     * A container of the granted locks of the containers (any may be null).
     */
    public static LockContainer mergeSuccessfulLocks(LockContainer... containers) {
        // Refused results and each container's fallback blocker are dropped, so the merge is
        // always granted; for example [granted A, refused B] and [granted C] give [A, C].
        LockContainer result = new LockContainer();
        if (containers == null) {
            return result;
        }
        for (LockContainer container : containers) {
            if (container != null) {
                for (LockResult lock : container.getLocks()) {
                    if (lock.granted()) {
                        result.add(lock);
                    }
                }
            }
        }
        return result;
    }

    public LockContainer add(LockResult lock) {
        if (lock != null) {
            locks.add(lock);
        }
        return this;
    }

    public List<LockResult> getLocks() {
        // A read-only view over the live list, so it also shows results added later.
        return Collections.unmodifiableList(locks);
    }

    /**
     * An empty container has nothing refused, so it counts as granted.
     */
    public boolean areAllGranted() {
        for (LockResult lock : locks) {
            if (lock.notGranted()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean granted() {
        return areAllGranted();
    }

    @Override
    public BlockingLockInfo getFirstBlockingLockInfo() {
        for (LockResult lock : locks) {
            if (lock.notGranted() && lock.getFirstBlockingLockInfo() != null) {
                return lock.getFirstBlockingLockInfo();
            }
        }
        return blockingLockInfo;
    }

    @Override
    public String toString() {
        return "LockContainer" + locks;
    }
}
