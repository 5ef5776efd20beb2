/*
 * Builds a persisted warning or error job event that points at the item's vid. The title names the
 * item, and the description adds the source object taken from the job descriptor.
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
 * Job event error268: the team of the item could not be backed up.
 */
@EventObject(
        uuid = "9875FF0919FD406FB6B9BBD22C9BAE08",
        id = "error268",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError268 extends AbstractJobEvent {

    // job, item and descriptor may each be null. A null job leaves no job info, a null item leaves
    // no vids and no name, and a null descriptor passes a null source object to the description.
    public EventError268(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error268.title", item == null ? null : item.getName());
        // The description gets two arguments: the item name first, then the descriptor's source
        // object fetched with false.
        setL7Description("notification.error268.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
