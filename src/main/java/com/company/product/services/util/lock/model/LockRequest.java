/*
 * Describes one lock wish before it is made: what to lock, exclusive or shared, owner, reason,
 * thread binding and retry settings. The static factories are the only way to build one. Each
 * fills defaults for what it leaves out and passes everything to one of two private constructors,
 * which reduce the target to a type and id pair used for matching. Every field but the stop
 * listener is final, and the listener is set only by the factory that takes it.
 */
package com.company.product.services.util.lock.model;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockingConstants;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A request to lock an item (an {@link com.company.product.services.core.model.Identifiable})
 * or a name (a string identifier). An exclusive lock excludes any other lock; shared locks
 * exclude only an exclusive one. A request bound to the thread is not blocked by the locks that
 * the same thread holds bound. A refused request is tried again retryCount times, retryDelay
 * milliseconds apart. A name is locked as an item of the type UNKNOWN whose id is derived from
 * the name.
 */
public final class LockRequest {

    /**
     * The object passed in, kept for getIdentifier and toString; it is null only for a request
     * made from a type and id.
     */
    private final Object target;
    private final HasTypeId type;
    private final Long id;
    private final boolean exclusive;
    private final LockOwner owner;
    private final boolean bindToThread;
    private final int retryCount;
    private final int retryDelay;
    private final LockingConstants.LOCK_REASON lockReason;
    /**
     * Not final, because the one factory that sets it does so after construction; it stays null
     * otherwise.
     */
    private StopListener stopListener;

    private LockRequest(Object target, boolean exclusive, @N LockOwner owner, @N Boolean bindToThread,
                        @N Integer retryCount, @N Integer retryDelay, @N LockingConstants.LOCK_REASON lockReason) {
        // A null target is refused at once, since no type or id could be derived from it.
        if (target == null) {
            throw new IllegalArgumentException("nothing to lock");
        }
        this.target = target;
        // An item is matched by the type InventoryTypeService reports for it and by its own id, so
        // two instances with the same type and id ask for the same lock.
        if (target instanceof Identifiable) {
            this.type = InventoryTypeService.getTypeInfoFromInstance(target).getType();
            this.id = ((Identifiable) target).getId();
        } else {
            this.type = ResourceConstants.TYPE.UNKNOWN;
            // Any other target is turned into text and hashed into a name-based UUID, whose upper
            // 64 bits become the id. The same text gives the same id every time, so two requests
            // for "report-export" meet on one lock.
            this.id = UUID.nameUUIDFromBytes(String.valueOf(target).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        }
        this.exclusive = exclusive;
        this.owner = owner;
        // A missing flag means the request is not bound.
        this.bindToThread = bindToThread != null && bindToThread;
        // Missing or negative values become zero; for example, a retryCount of -3 or null means no
        // retries, and the same goes for the delay.
        this.retryCount = retryCount == null ? 0 : Math.max(0, retryCount);
        this.retryDelay = retryDelay == null ? 0 : Math.max(0, retryDelay);
        this.lockReason = lockReason;
    }

    /**
     * A request for an item known by its type and id only; it has no target.
     */
    private LockRequest(HasTypeId type, Long id, boolean exclusive, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
        // Both parts are required, because there is no target to derive them from.
        if (type == null || id == null) {
            throw new IllegalArgumentException("nothing to lock");
        }
        this.target = null;
        this.type = type;
        this.id = id;
        this.exclusive = exclusive;
        this.owner = owner;
        // This form is never bound to a thread and has no retries or stop listener.
        this.bindToThread = false;
        this.retryCount = 0;
        this.retryDelay = 0;
        this.lockReason = lockReason;
    }

    public static LockRequest exclusive(HasTypeId type, Long id, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
        return new LockRequest(type, id, true, owner, lockReason);
    }

    public static LockRequest exclusive(Object target, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
        // Not bound to the thread and not retried.
        return new LockRequest(target, true, owner, false, null, null, lockReason);
    }

    public static LockRequest exclusive(Object target, @N LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason) {
        return new LockRequest(target, true, owner, bindToThread, null, null, lockReason);
    }

    public static LockRequest exclusive(Object target, @N LockOwner owner, @N Integer retryCount, @N Integer retryDelay,
                                        @N LockingConstants.LOCK_REASON lockReason) {
        return new LockRequest(target, true, owner, false, retryCount, retryDelay, lockReason);
    }

    /**
     * Tried again while refused, until the stop listener says stop.
     */
    public static LockRequest exclusive(Object target, @N LockOwner owner, @N Integer retryCount, @N Integer retryDelay,
                                        @N StopListener stopListener, @N LockingConstants.LOCK_REASON lockReason) {
        // The listener is attached after construction because neither private constructor takes
        // one.
        LockRequest request = new LockRequest(target, true, owner, false, retryCount, retryDelay, lockReason);
        request.stopListener = stopListener;
        return request;
    }

    public static LockRequest exclusive(Object target, @N LockOwner owner, boolean bindToThread, int retryCount, int retryDelay,
                                        @N LockingConstants.LOCK_REASON lockReason) {
        // Primitive ints here, so there is no null case; negative values are still clamped to
        // zero.
        return new LockRequest(target, true, owner, bindToThread, retryCount, retryDelay, lockReason);
    }

    public static LockRequest shared(Object target, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
        return new LockRequest(target, false, owner, false, null, null, lockReason);
    }

    public static LockRequest shared(Object target, @N LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason) {
        return new LockRequest(target, false, owner, bindToThread, null, null, lockReason);
    }

    public static LockRequest shared(Object target, @N LockOwner owner, @N Integer retryCount, @N Integer retryDelay,
                                     @N LockingConstants.LOCK_REASON lockReason) {
        return new LockRequest(target, false, owner, false, retryCount, retryDelay, lockReason);
    }

    public static LockRequest shared(Object target, @N LockOwner owner, boolean bindToThread, int retryCount, int retryDelay,
                                     @N LockingConstants.LOCK_REASON lockReason) {
        return new LockRequest(target, false, owner, bindToThread, retryCount, retryDelay, lockReason);
    }

    public Object getTarget() {
        return target;
    }

    /**
     * The type of the locked item, UNKNOWN for a name.
     */
    public HasTypeId getType() {
        return type;
    }

    /**
     * The id of the locked item, or the id derived from the name.
     */
    public Long getId() {
        return id;
    }

    /**
     * The locked name, null for an item.
     */
    public String getIdentifier() {
        // Null both for an item and for a type-and-id request; for any other target this is
        // String.valueOf of it, the same call the id was hashed from.
        return target == null || target instanceof Identifiable ? null : String.valueOf(target);
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public LockOwner getOwner() {
        return owner;
    }

    public boolean isBindToThread() {
        return bindToThread;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public LockingConstants.LOCK_REASON getLockReason() {
        return lockReason;
    }

    /**
     * Ends the waiting of a retried request, null when nothing does.
     */
    public StopListener getStopListener() {
        return stopListener;
    }

    @Override
    public String toString() {
        // Prints "type:id" when there is no target to show.
        return "LockRequest{target=" + (target == null ? type + ":" + id : target) + ", exclusive=" + exclusive + ", owner=" + owner + ", reason=" + lockReason + '}';
    }
}
