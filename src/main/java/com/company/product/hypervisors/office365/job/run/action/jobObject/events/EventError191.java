/*
 * Builds a persisted job event for an item that failed, with either warning or error severity. It
 * stores the job id, the item's vid, a titled message that names the item, and a description that
 * adds the reason value and the job's source object.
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
 * Job event error191: an item of the Microsoft 365 account failed, for the reason the plugin sent.
 */
@EventObject(
        uuid = "EE88BBBD4E3247AE8C5198BB869AAC68",
        id = "error191",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError191 extends AbstractJobEvent {

    // Any argument may be null, and each null leaves out only its own part of the event. A null
    // job leaves no job info, and a null item leaves no vids and no name.
    public EventError191(Job job, Identifiable item, String value, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error191.title", item == null ? null : item.getName());
        // The description arguments are, in order: the name, the value, and the source object from
        // the descriptor.
        setL7Description("notification.error191.text", item == null ? null : item.getName(), value, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
