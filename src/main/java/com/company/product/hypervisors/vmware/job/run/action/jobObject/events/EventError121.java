/*
 * Builds a non-transient job event from fixed localization keys. The title gets the item name; the
 * description gets the item name, the reason and the details, in that order. The job is linked by
 * its id only, and the item by the vid InventoryTypeService derives from it.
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
        uuid = "EE6C23A641CD439E904C2EB053A2091E",
        id = "error121",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError121 extends AbstractJobEvent {

    // Job and item are dereferenced at once, so either being null throws NullPointerException;
    // reason and details are only passed on as description arguments.
    public EventError121(Job job, Identifiable item, String reason, String details) {
        setL7Title("notification.error121.title", item.getName());
        setL7Description("notification.error121.text", item.getName(), reason, details);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));
    }
}
