/*
 * Defines a persistent job event, raised at warning or error severity, about a source VM and a
 * named overlay. The constructor takes the same arguments as EventError202 and fills them in the
 * same order, but uses the error383 text keys.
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
        uuid = "7200D83F1F6942BB9336A789B4F4D24E",
        id = "error383",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError383 extends AbstractJobEvent {
    // The event is tied to the job through its id and to the VM through its vid.
    public EventError383(Job job, Identifiable sourceVm, String overlayName, JobTypeDescriptor descriptor) {
        setL7Title("notification.error383.title", sourceVm.getName());
        setL7Description("notification.error383.text", overlayName, descriptor.getName(false));
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
    }
}
