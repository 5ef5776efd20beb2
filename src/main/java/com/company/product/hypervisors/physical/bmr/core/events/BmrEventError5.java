/*
 * Builds the bmr5 job event for a recovered item whose repository is detached. It relates the item
 * and the repository by vid. The title carries the item name, and the description also carries the
 * repository name, the detach reason and the job's source object.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Bare metal recovery event bmr5: the backup repository of the recovered backup is detached, for the given reason.
 */
@EventObject(
        uuid = "A0720FB0106D4F198834416771921D33",
        id = "bmr5",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError5 extends AbstractJobEvent {

    public BmrEventError5(Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor, StateInfo.DETACH_REASON reason) {
        // The item vid comes first and the repository vid second. Either is null when its object
        // is null.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.bmr5.title", item == null ? null : item.getName());
        // The detach reason sits between the repository name and the descriptor's source object,
        // so this text takes four arguments where bmr3 and bmr4 take three. The reason is passed
        // unguarded, so a null reason arrives as null.
        setL7Description("notification.bmr5.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), reason, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
