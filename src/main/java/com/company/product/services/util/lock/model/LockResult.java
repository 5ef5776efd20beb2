/*
 * Immutable outcome of one request as the lock table reports it back. It is either a granted lock
 * with the uuid it is unlocked by, or a refusal carrying the locks that blocked it. It implements
 * Lock, so it can stand alone or sit inside a LockContainer, which reads its outcome and first
 * blocker from these results.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of one lock request. A granted result is the held lock, identified by its uuid,
 * until it is unlocked.
 */
public final class LockResult implements Lock {

    private final String uuid;
    private final String key;
    private final HasTypeId type;
    private final Long id;
    private final String identifier;
    private final boolean exclusive;
    private final LockOwner owner;
    private final LockingConstants.LOCK_REASON lockReason;
    private final boolean granted;
    private final Long threadId;
    /**
     * Never null: a null argument becomes an empty list, so getFirstBlockingLockInfo only has to
     * test isEmpty.
     */
    private final List<BlockingLockInfo> blockingLockInfos;

    public LockResult(String uuid, String key, HasTypeId type, Long id, String identifier, boolean exclusive,
                      LockOwner owner, LockingConstants.LOCK_REASON lockReason, boolean granted, Long threadId,
                      List<BlockingLockInfo> blockingLockInfos) {
        this.uuid = uuid;
        this.key = key;
        this.type = type;
        this.id = id;
        this.identifier = identifier;
        this.exclusive = exclusive;
        this.owner = owner;
        this.lockReason = lockReason;
        this.granted = granted;
        this.threadId = threadId;
        this.blockingLockInfos = blockingLockInfos == null ? Collections.emptyList() : blockingLockInfos;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * What is locked, as the lock table knows it.
     */
    public String getKey() {
        return key;
    }

    /**
     * The type of the locked item; UNKNOWN for a lock of a name.
     */
    public HasTypeId getType() {
        return type;
    }

    /**
     * The id of the locked item; null for a lock of a name.
     */
    public Long getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public LockOwner getOwner() {
        return owner;
    }

    public LockingConstants.LOCK_REASON getLockReason() {
        return lockReason;
    }

    /**
     * The thread the lock is bound to, null when it is not bound.
     */
    public Long getThreadId() {
        return threadId;
    }

    /**
     * True when this lock's reason is among the given ones, compared by identity as enum
     * constants. A null array or isOneOf() with no arguments gives false, and a null reason
     * matches a null element.
     */
    public boolean isOneOf(LockingConstants.LOCK_REASON... reasons) {
        if (reasons != null) {
            for (LockingConstants.LOCK_REASON reason : reasons) {
                if (reason == lockReason) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean granted() {
        return granted;
    }

    @Override
    public BlockingLockInfo getFirstBlockingLockInfo() {
        // The first blocker in list order, or null when there are none, as with a granted result
        // built without blockers.
        return blockingLockInfos.isEmpty() ? null : blockingLockInfos.get(0);
    }

    public List<BlockingLockInfo> getBlockingLockInfos() {
        return blockingLockInfos;
    }

    @Override
    public String toString() {
        // Granted results show their uuid and refused ones their blockers instead, since a refused
        // result holds no lock to identify.
        return "LockResult{" + (granted ? "granted" : "refused") +
                ", key='" + key + '\'' +
                ", exclusive=" + exclusive +
                ", owner=" + owner +
                ", reason=" + lockReason +
                (granted ? ", uuid='" + uuid + '\'' : ", blocking=" + blockingLockInfos) +
                '}';
    }
}
