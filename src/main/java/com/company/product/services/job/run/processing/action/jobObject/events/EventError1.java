/*
 * Builds the event for an item and a backup repository. Every argument may be null and yields a
 * null vid or name. The job id is attached only when a job is given. The title names the item,
 * while the description names the item, the repository and the descriptor's source object.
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

/**
 * Job event "error1". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "08822D66BFF9506EA987EE19DF0934D5",
        id = "error1",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError1 extends AbstractJobEvent {

    public EventError1(Job job, Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        // Without a job the event carries no job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The related vids are passed as item then repository, with null in place of a missing
        // one.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.error1.title", item == null ? null : item.getName());
        // The arguments follow the order item name, repository name, then the descriptor's source
        // object fetched with false.
        setL7Description("notification.error1.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
