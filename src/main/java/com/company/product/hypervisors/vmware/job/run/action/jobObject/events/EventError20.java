/*
 * Builds a non-transient job event from fixed localization keys. The title gets the descriptor's
 * name and the item name, and the description gets the item name and the reason.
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
        uuid = "814A97530E1F44BC8349546334DE15C8",
        id = "error20",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError20 extends AbstractJobEvent {

    // A null job, item or descriptor throws NullPointerException here. Only the job id becomes job
    // info, and the item is related through its vid.
    public EventError20(Job job, Identifiable item, String reason, JobTypeDescriptor descriptor) {
        setL7Title("notification.error20.title", descriptor.getName(true), item.getName());
        setL7Description("notification.error20.text", item.getName(), reason);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));
    }
}
