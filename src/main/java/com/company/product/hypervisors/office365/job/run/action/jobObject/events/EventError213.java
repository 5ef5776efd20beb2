/*
 * Builds a persisted warning or error event for a job, tied to the item's vid. Both the title and
 * the description take the item name as their only argument.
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
 * Job event error213: the Microsoft 365 item could not be reached.
 */
@EventObject(
        uuid = "9732DCED42A24D829EF5384EF5D79AF2",
        id = "error213",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError213 extends AbstractJobEvent {

    // Both arguments are optional. Without a job the event has no job info, and without an item it
    // has no related vids and its texts get a null name.
    public EventError213(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error213.title", item == null ? null : item.getName());
        // Unlike the events that take a descriptor, this text carries no reason value and no
        // source object.
        setL7Description("notification.error213.text", item == null ? null : item.getName());
    }
}
