/*
 * Builds a persisted job event, with warning or error severity, for an item whose site is
 * unavailable. It records the job id, the item's vid, and title and description keys that each
 * take the item name.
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
 * Job event error271: (a warning) the site of the item is not available.
 */
@EventObject(
        uuid = "73B3A7281721471087867EABDCBD2F67",
        id = "error271",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError271 extends AbstractJobEvent {

    // A null job leaves the job info unset. A null item gives no related vids and passes a null
    // name to both texts.
    public EventError271(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error271.title", item == null ? null : item.getName());
        // The description takes the name alone; no reason or source object is passed.
        setL7Description("notification.error271.text", item == null ? null : item.getName());
    }
}
