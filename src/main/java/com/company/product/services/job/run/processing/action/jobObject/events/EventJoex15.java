/*
 * Builds the joex15 job event for one item and a job type descriptor. It sets the job's id, links
 * the item by vid, and fills the title and description from the joex15 keys. The title names only
 * the item, while the description also carries the descriptor's source object.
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
 * Job event "joex15". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "907B51B7135458D4AECC5897776D0FC7",
        id = "joex15",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex15 extends AbstractJobEvent {

    public EventJoex15(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        // A null job skips this step, and the event keeps the base class's job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.joex15.title", item == null ? null : item.getName());
        // The order is item name, then descriptor.getSourceObject(false). With both inputs null,
        // the key arrives with two nulls.
        setL7Description("notification.joex15.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
