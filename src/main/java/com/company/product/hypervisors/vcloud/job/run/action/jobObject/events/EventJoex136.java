/*
 * Builds the persisted job event joex136 from a job, the item being processed, the busy item and a
 * job type descriptor. Both items go into the related vids, so the event links to each of them.
 * Each argument may be null, and a null item only nulls its own vid and name parameters. The job
 * info is set only when a job is given.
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
 * Job event "joex136": the vApp or virtual datacenter the job works in stayed busy too long.
 */
@EventObject(
        uuid = "2DBDD352D61B45BBA477E29438B8D338",
        id = "joex136",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex136 extends AbstractJobEvent {

    public EventJoex136(Job job, Identifiable item, Identifiable busyItem, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Two vids are passed, item first and busy item second, and either may be null
        // independently of the other.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), busyItem == null ? null : InventoryTypeService.toVid(busyItem));
        setL7Title("notification.joex136.title", item == null ? null : item.getName(), busyItem == null ? null : busyItem.getName());
        // Description parameters run item name, busy item name, then the descriptor's source
        // object text; the title uses only the two names in the same order.
        setL7Description("notification.joex136.text", item == null ? null : item.getName(), busyItem == null ? null : busyItem.getName(),
                descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
