/*
 * Builds a job event about one item in its constructor, relating it to the job's id and the item's
 * vid and giving it a title and description that each take the item name alone.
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
 * Job event error369: (a warning) the item was skipped because it is too large.
 */
@EventObject(
        uuid = "8C7383635B474998AA0035D1C797490F",
        id = "error369",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError369 extends AbstractJobEvent {

    // Nothing about the size is passed in; the description's only argument is the item name, which
    // is null when item is null, while a null job leaves job info unset.
    public EventError369(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error369.title", item == null ? null : item.getName());
        setL7Description("notification.error369.text", item == null ? null : item.getName());
    }
}
