/*
 * Builds the bmr6 job event when a locked item blocks the recovery. It derives the lock owner's
 * name from the lock container before relating the event to the recovered item and the locked
 * item. That owner name goes into the description with the locked item's name and the job's source
 * object.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;

/**
 * Bare metal recovery event bmr6: the recovery point could not be locked because something else holds it; the description names the holder when it is known.
 */
@EventObject(
        uuid = "7957D0D3E41E4BAD8C0C82315A3A35A3",
        id = "bmr6",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError6 extends AbstractJobEvent {

    public BmrEventError6(Identifiable item, Identifiable lockedItem, LockContainer lockContainer, JobTypeDescriptor descriptor) {
        // Only the first blocking lock info is consulted; any further blocking locks in the
        // container are not reflected in the event.
        BlockingLockInfo blockingLockInfo = lockContainer == null ? null : lockContainer.getFirstBlockingLockInfo();
        // The owner stays null when there is no container, no blocking lock info, or no lock owner
        // on that info. For example, a null lockContainer makes both blockingLockInfo and owner
        // null.
        String owner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null ? null : blockingLockInfo.getLockOwner().getName();
        // The recovered item comes first and the locked item second. Each becomes a null vid when
        // absent.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), lockedItem == null ? null : InventoryTypeService.toVid(lockedItem));
        setL7Title("notification.bmr6.title", item == null ? null : item.getName());
        // The description names the locked item rather than the recovered item, which appears only
        // in the title.
        setL7Description("notification.bmr6.text", lockedItem == null ? null : lockedItem.getName(), owner, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
