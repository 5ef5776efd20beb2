package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr8: the backup repository of the recovered backup was detached by a user.
 */
@EventObject(
        uuid = "6996E76431DC42DA8C9CBF9C0A66B237",
        id = "bmr8",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError8 extends AbstractJobEvent {

    public BmrEventError8(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.bmr8.title", item == null ? null : item.getName());
        setL7Description("notification.bmr8.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
