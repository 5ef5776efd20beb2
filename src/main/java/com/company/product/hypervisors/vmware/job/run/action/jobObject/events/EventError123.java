/*
 * Builds a non-transient job event that takes no descriptor: the title gets only the item name,
 * and the description gets the item name and then the reason.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Reported by the VMware plugin for one object of a job run. The event links to the job and to
 * the object.
 */
@EventObject(
        uuid = "5452A58A4F5444E49FBEB1C183FE9006",
        id = "error123",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError123 extends AbstractJobEvent {

    // Job and item must be non-null, since the item name and the job id are read here. The event
    // links to the job by id and to the item by its vid.
    public EventError123(Job job, Identifiable item, String reason) {
        setL7Title("notification.error123.title", item.getName());
        setL7Description("notification.error123.text", item.getName(), reason);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));
    }
}
