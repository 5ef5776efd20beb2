/*
 * Carries the metadata of a lock that was just released, namely its result and the time it was
 * granted, as a platform event.
 */
package com.company.product.services.util.lock.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.util.lock.model.LockMetadata;

/**
 * Raised after a lock was released. wasDeleted is true when the lock was held and is now gone.
 */
@EventObject(id = "lock.object.unlocked", uuid = "3C7D2E9A5B1F4E0C8A6D4B2F9E1C7A35", isTransient = true, isSilent = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG})
public class ObjectUnlockedEvent implements BasicEvent {

    private final LockMetadata lockMetadata;
    // LockService always passes true, because it raises this event only after actually removing a
    // lock.
    private final boolean wasDeleted;

    public ObjectUnlockedEvent(LockMetadata lockMetadata, boolean wasDeleted) {
        this.lockMetadata = lockMetadata;
        this.wasDeleted = wasDeleted;
    }

    public LockMetadata getLockMetadata() {
        return lockMetadata;
    }

    // Named isWasDeleted by the bean getter rule for a boolean field called wasDeleted.
    public boolean isWasDeleted() {
        return wasDeleted;
    }
}
