package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr7: the backup repository of the recovered backup is being maintained.
 */
@EventObject(
        uuid = "9F09A85948494F78863F3302103813E6",
        id = "bmr7",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError7 extends AbstractJobEvent {

    public BmrEventError7(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.bmr7.title", item == null ? null : item.getName());
        setL7Description("notification.bmr7.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
