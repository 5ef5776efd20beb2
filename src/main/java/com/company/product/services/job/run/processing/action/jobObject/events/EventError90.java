/*
 * Creates the "error90" event for a job and a single item. It stores the job id as job info and
 * the item's vid as the only related vid. It passes the item name to the localized title, and
 * passes the item name plus the descriptor's source object to the localized description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error90". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "FD769D0B2CC25666B64E5CE6E10DC7F6",
        id = "error90",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError90 extends AbstractJobEvent {

    // A null job, item or descriptor is tolerated: job info stays unset, or the matching vid or
    // argument is null. The description's second argument is the descriptor's source object, so
    // its position must match the text key.
    public EventError90(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error90.title", item == null ? null : item.getName());
        setL7Description("notification.error90.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
