/*
 * Builds the ict61 job event for one item and a job type descriptor. It sets the job's id, links
 * the item by vid, and fills the title and description from the ict61 keys. The title uses only
 * the item's name, while the description also gets the descriptor's source object.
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
 * Job event "ict61". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "5D4A1183C12553A8BE12A8F3DEEBD48B",
        id = "ict61",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventIct61 extends AbstractJobEvent {

    public EventIct61(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        // Without a job, setJobInfo is skipped and the job info stays as the base class left it.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.ict61.title", item == null ? null : item.getName());
        // The values are passed by position: item name, then descriptor.getSourceObject(false).
        // When descriptor is null the second slot is null and the call is not made.
        setL7Description("notification.ict61.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
