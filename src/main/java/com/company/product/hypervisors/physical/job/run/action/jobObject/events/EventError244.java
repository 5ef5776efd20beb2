/*
 * Builds the persistent job event error244 in its constructor from the job id and the item's vid
 * and name. It offers only WARNING and ERROR severities, unlike error215 and error254. A null job
 * leaves the job info unset, and a null item yields no related vids and a null name argument.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error244 (a warning): a volume of the physical machine could not be processed.
 */
@EventObject(
        uuid = "13D4D982B9AC40879F38A23C7D2905B4",
        id = "error244",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError244 extends AbstractJobEvent {

    public EventError244(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error244.title", item == null ? null : item.getName());
        // Title and description take the same single argument, the item name, and carry no reason
        // text.
        setL7Description("notification.error244.text", item == null ? null : item.getName());
    }
}
