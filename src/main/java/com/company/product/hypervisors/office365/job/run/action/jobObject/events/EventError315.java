/*
 * Builds a job event about one item in its constructor, linking it to the job's id and the item's
 * vid, with a title carrying the item name and a description carrying the item name and the
 * descriptor's getSourceObject(false) result.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error315: the item could not be processed because it was modified during the backup.
 */
@EventObject(
        uuid = "F551672B56934A919D329AC1D428CCF4",
        id = "error315",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError315 extends AbstractJobEvent {

    // The shape matches EventError313 with its own message keys; job, item and descriptor are each
    // checked for null before their methods are called, so a missing one turns into a null
    // argument.
    public EventError315(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error315.title", item == null ? null : item.getName());
        setL7Description("notification.error315.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
