/*
 * Builds the persisted job event joex135 from a job, an inventory item, a failure message and a
 * job type descriptor. Null arguments are tolerated: job info is skipped without a job, and a null
 * item or descriptor becomes a null parameter. Here the descriptor text goes into the title, and
 * the message goes into the description.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "joex135": a vCloud Director task of the job failed with the message given.
 */
@EventObject(
        uuid = "8FE87D6C607F40D0B245CF76FB7B6307",
        id = "joex135",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex135 extends AbstractJobEvent {

    public EventJoex135(Job job, Identifiable item, String message, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        // The title takes the item name and the descriptor's source object text from
        // getSourceObject(false), in that order.
        setL7Title("notification.joex135.title", item == null ? null : item.getName(),
                descriptor == null ? null : descriptor.getSourceObject(false));
        // The message is passed through unchanged, so whatever text the caller gives appears in
        // the description as is.
        setL7Description("notification.joex135.text", item == null ? null : item.getName(), message);
    }
}
