/*
 * Builds the bmr15 job event for a recovered item and the repository holding its backup. Both
 * objects become related vids. Their names, with the job's source object, fill the localized title
 * and description.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr15: the backup data in the repository could not be read.
 */
@EventObject(
        uuid = "3146BFB3C480457DA34E554245301E2C",
        id = "bmr15",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError15 extends AbstractJobEvent {

    public BmrEventError15(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        // Two related vids are set in a fixed order: the item first, then the repository. Either
        // one is null when its object is null, without the other being affected.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.bmr15.title", item == null ? null : item.getName());
        // The description receives the item name, the repository name and the descriptor's source
        // object, in that order. Each is null when its object is missing.
        setL7Description("notification.bmr15.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
