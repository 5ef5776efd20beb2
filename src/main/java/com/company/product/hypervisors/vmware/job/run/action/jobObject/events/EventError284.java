/*
 * Builds a persistent job event, allowed at warning or error severity, for one item of a job run:
 * the title and text come from localization keys, the job is linked by its id and the item by its
 * inventory vid.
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
        uuid = "469236914A8E46EF9E273CFB066745D9",
        id = "error284",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError284 extends AbstractJobEvent {

    public EventError284(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        // Title arguments are the job type name, then the item name; the description swaps in the
        // descriptor's source object text after the item name.
        setL7Title("notification.error284.title", descriptor.getName(true), item.getName());
        setL7Description("notification.error284.text", item.getName(), descriptor.getSourceObject(false));
        // The event keeps the job id only, wrapped in the job info.
        setJobInfo(EventJobInfo.create(job.getId()));
        // Linking goes through the item's vid, computed from the item.
        setRelatedVids(InventoryTypeService.toVid(item));
    }
}
