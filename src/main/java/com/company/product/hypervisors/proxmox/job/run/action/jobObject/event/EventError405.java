/*
 * Defines a persistent job event, raised at warning or error severity, about an object in a job.
 * Its title is built the same way as EventError398's, from the descriptor's name, the object's
 * name and the descriptor's source object.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "88C91B60CE5A92E3C4C09742D7F975B6",
        id = "error405",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError405 extends AbstractJobEvent {
  public EventError405(Job job, Identifiable identifiable, JobTypeDescriptor descriptor) {
        setL7Title("notification.error405.title", descriptor.getName(true), identifiable.getName(),descriptor.getSourceObject(false));
        // Unlike the other events here, the description key gets no arguments, so its text cannot
        // refer to the object or the job.
        setL7Description("notification.error405.text");
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(identifiable));
    }
}
