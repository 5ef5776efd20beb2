/*
 * Builds a job event about one item in its constructor, linking it to the job's id and the item's
 * vid and setting a title and description by message key, each taking only the item name as
 * argument.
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
 * Job event error273: the item was not found in the Microsoft 365 account.
 */
@EventObject(
        uuid = "738F57DD0B3C4C4EA2DADBF0D2CFDF57",
        id = "error273",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError273 extends AbstractJobEvent {

    // Both arguments may be null: a null job skips setJobInfo entirely, while a null item still
    // sets the title and description, with null as the name.
    public EventError273(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error273.title", item == null ? null : item.getName());
        setL7Description("notification.error273.text", item == null ? null : item.getName());
    }
}
