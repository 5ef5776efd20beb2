/*
 * Builds the error43 job notification about an item and a backup repository, with a detach reason.
 * Both objects are linked by vid. The title holds the item name. The description holds the item
 * name, repository name, the descriptor's source object and the reason text, in that order.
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
 * Job event "error43". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "AFC5AC2A9A6B50ADB3BB155677284373",
        id = "error43",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError43 extends AbstractJobEvent {

    public EventError43(Job job, Identifiable item, BackupRepository repository, JobTypeDescriptor descriptor, Object detachReason) {
        // The job info is set only for a non-null job.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Either vid is null when its object is null, and the item's always comes first.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.error43.title", item == null ? null : item.getName());
        // String.valueOf renders the reason as text, so an Integer 5 becomes "5" and a null reason
        // becomes the text "null".
        setL7Description("notification.error43.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), descriptor == null ? null : descriptor.getSourceObject(false), String.valueOf(detachReason));
    }
}
