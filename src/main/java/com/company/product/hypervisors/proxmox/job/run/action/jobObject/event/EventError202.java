/*
 * Defines a persistent job event, raised at warning or error severity, about a source VM and a
 * named overlay. The title uses the VM name and the description uses the overlay name followed by
 * descriptor.getName(false).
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
        uuid = "35025C950C6D400AB9C4D445255BE4DD",
        id = "error202",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError202 extends AbstractJobEvent {
    // The event is tied to the job through its id and to the VM through
    // InventoryTypeService.toVid.
    public EventError202(Job job, Identifiable sourceVm, String overlayName, JobTypeDescriptor descriptor) {
        setL7Title("notification.error202.title", sourceVm.getName());
        setL7Description("notification.error202.text", overlayName, descriptor.getName(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
