/*
 * Builds a job event about one item in its constructor, tying it to the job's id and the item's
 * vid and setting a title with the item name and a description with the item name and the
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
 * Job event error313: the item could not be processed.
 */
@EventObject(
        uuid = "045A149FC8FD4E43B70B610C0A8166E8",
        id = "error313",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError313 extends AbstractJobEvent {

    // No branding is used here; a null descriptor only makes the second description argument null,
    // giving (item name, null), and a null job leaves job info unset.
    public EventError313(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error313.title", item == null ? null : item.getName());
        setL7Description("notification.error313.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
