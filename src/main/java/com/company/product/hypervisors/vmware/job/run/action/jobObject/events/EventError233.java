/*
 * Builds a non-transient job event without a reason. The title gets the descriptor's name and the
 * item name; the description gets the item name and the value of
 * descriptor.getSourceObject(false).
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
        uuid = "14E8BDE0B4DF42CD993E5EBBC0CD31A3",
        id = "error233",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError233 extends AbstractJobEvent {

    // The job is linked by id and the item by vid. Job, item and descriptor are all dereferenced,
    // so any null one throws NullPointerException.
    public EventError233(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        setL7Title("notification.error233.title", descriptor.getName(true), item.getName());
        setL7Description("notification.error233.text", item.getName(), descriptor.getSourceObject(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(item));
    }
}
