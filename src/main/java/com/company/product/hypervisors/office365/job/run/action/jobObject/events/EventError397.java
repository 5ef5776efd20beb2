/*
 * Builds a persistent job event that repeats one object's name in both title and description and
 * links that object as the sole related vid.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "88C91B60CE5A92E3C4C09742D7F974D4",
        id = "error397",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError397 extends AbstractJobEvent {

    public EventError397(final Job job, final Identifiable identifiable) {
        // getName is called separately for each key, and the description passes the name as an
        // argument just like the title. A null identifiable fails on this first call, before any
        // field is set.
        this.setL7Title("notification.error397.title", identifiable.getName());
        this.setL7Description("notification.error397.text", identifiable.getName());
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(identifiable));
    }
}
