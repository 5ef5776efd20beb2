/*
 * Builds the error7 job notification about an item and a backup repository, using setters
 * inherited from AbstractJobEvent. Both are related by their vids. The title takes the item name
 * alone, and the description takes the item name, repository name and descriptor's source object
 * in that order.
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
 * Job event "error7". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "54F8E70BF7B350B8B99355EBC150B695",
        id = "error7",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError7 extends AbstractJobEvent {

    public EventError7(Job job, Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor) {
        // A null job leaves the job info unset and nothing else changes.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Item vid first, repository vid second, with null for whichever object is missing.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.error7.title", item == null ? null : item.getName());
        // The repository name appears in the description but not the title. The source object
        // comes last.
        setL7Description("notification.error7.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
