/*
 * Immutable pair of a held LockResult and the Joda DateTime at which it was taken; neither value
 * is checked for null.
 */
package com.company.product.services.util.lock.model;

import org.joda.time.DateTime;

/**
 * A held lock and when it was taken.
 */
public final class LockMetadata {

    private final LockResult lockResult;
    private final DateTime lockedAt;

    public LockMetadata(LockResult lockResult, DateTime lockedAt) {
        this.lockResult = lockResult;
        this.lockedAt = lockedAt;
    }

    public LockResult getLockResult() {
        return lockResult;
    }

    public DateTime getLockedAt() {
        return lockedAt;
    }
}
