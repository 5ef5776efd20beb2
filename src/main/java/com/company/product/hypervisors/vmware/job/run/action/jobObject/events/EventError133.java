/*
 * Builds a non-transient job event. The title takes the descriptor's name and then the item name;
 * the description takes the item name and then the reason.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Reported by the VMware plugin for one object of a job run. The event links to the job and to
 * the object.
 */
@EventObject(
        uuid = "7B90D8244FF64A40A9B689951C20D87D",
        id = "error133",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError133 extends AbstractJobEvent {

    // Job, item and descriptor are read at once, so none may be null. The job is linked by id and
    // the item by the vid InventoryTypeService gives it.
    public EventError133(Job job, Identifiable item, String reason, JobTypeDescriptor descriptor) {
        setL7Title("notification.error133.title", descriptor.getName(true), item.getName());
        setL7Description("notification.error133.text", item.getName(), reason);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));
    }
}
