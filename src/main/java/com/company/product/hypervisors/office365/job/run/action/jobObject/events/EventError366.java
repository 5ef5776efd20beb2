/*
 * Builds, in its constructor alone, a job event tied to the job's id and the item's vid, whose
 * title and description are set by message key with the item name as the sole argument.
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
 * Job event error366: (a warning) the item has no license for the service.
 */
@EventObject(
        uuid = "68A6FD765F324DA6BCAC702423C378FA",
        id = "error366",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError366 extends AbstractJobEvent {

    // Takes no caller value; job and item are each null-checked, so passing null for either still
    // completes the constructor, just without job info or with null item fields.
    public EventError366(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error366.title", item == null ? null : item.getName());
        setL7Description("notification.error366.text", item == null ? null : item.getName());
    }
}
