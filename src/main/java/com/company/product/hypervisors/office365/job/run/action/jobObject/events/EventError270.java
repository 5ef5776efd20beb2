/*
 * Builds a persisted job event, with warning or error severity, for an item whose OneDrive is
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
 * Job event error270: (a warning) the OneDrive of the item is not available.
 */
@EventObject(
        uuid = "2FEE13FFAC934D7EB94C36E008968B19",
        id = "error270",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError270 extends AbstractJobEvent {

    // A null job leaves the job info unset. A null item gives no related vids and passes a null
    // name to both texts.
    public EventError270(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error270.title", item == null ? null : item.getName());
        // The description takes the name alone; no reason or source object is passed.
        setL7Description("notification.error270.text", item == null ? null : item.getName());
    }
}
