/*
 * Builds a job event about one item in its constructor, linking it to the job's id and the item's
 * vid, with a title by item name and a description of the item name and the caller's value.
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
 * Job event error316: (a warning) the item was processed with a problem the plugin described in the value.
 */
@EventObject(
        uuid = "0C316F62AF6447CB8209B48212EBDED7",
        id = "error316",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError316 extends AbstractJobEvent {

    // The value goes to the description unchanged and unchecked; a null item gives the title a
    // null name and the description the arguments (null, value).
    public EventError316(Job job, Identifiable item, String value) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error316.title", item == null ? null : item.getName());
        setL7Description("notification.error316.text", item == null ? null : item.getName(), value);
    }
}
