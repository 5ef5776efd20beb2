/*
 * Builds a job event about one item in its constructor: the job's id becomes its job info, the
 * item's vid its related vid, and the item name the only argument of both its title and
 * description.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error360: (a warning) the archive mailbox of the item could not be read.
 */
@EventObject(
        uuid = "F3A5CC96F5F747F7A6356C5F1727CB09",
        id = "error360",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError360 extends AbstractJobEvent {

    // A null job skips setJobInfo; a null item is not rejected but yields a null related vid and a
    // null name in the title and description.
    public EventError360(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error360.title", item == null ? null : item.getName());
        setL7Description("notification.error360.text", item == null ? null : item.getName());
    }
}
