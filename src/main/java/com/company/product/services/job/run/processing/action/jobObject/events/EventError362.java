/*
 * Builds the error362 job event, which is flagged critical and raised as error or warning. It ties
 * one job run to an inventory object and a backup repository, and fills a localized title and
 * description from the job type descriptor.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "8A9E9EF241CC38C10141CC38C8D69601",
        id = "error362",
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError362 extends AbstractJobEvent {

    // All four arguments are dereferenced without null checks, so each must be non-null or
    // construction throws NullPointerException.
    public EventError362(Job op, Identifiable object, BackupRepository repository, JobTypeDescriptor jobTypeDescriptor) {

        setJobInfo(EventJobInfo.create(op.getId()));

        // The object and the repository are both linked as related inventory ids, in that order.
        setRelatedVids(InventoryTypeService.toVid(object), InventoryTypeService.toVid(repository));

        // Title arguments, in order: the job type name with the true flag, the object name, then
        // the source object with the false flag.
        setL7Title("notification.error362.title", jobTypeDescriptor.getName(true), object.getName(), jobTypeDescriptor.getSourceObject(false));

        // The repository name comes first, then the job type name with the false flag, so the
        // descriptor supplies a name to both the title and the text.
        setL7Description("notification.error362.text", repository.getName(), jobTypeDescriptor.getName(false));
    }
}
