/*
 * Defines a persistent job event, raised at warning or error severity, about a source VM in a job.
 * The constructor links the event to the job id and the VM's vid, then builds the title and
 * description from the VM name and parts of the JobTypeDescriptor.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "56FEC05CE6B4427BA400664BFA7ED364",
        id = "error194",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError194 extends AbstractJobEvent {
    // reason goes through the inherited getReason before it becomes the last description argument,
    // instead of being formatted directly.
    public EventError194(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor, @N String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        // The title calls descriptor.getName(true), while the description calls getHost, getAction
        // and getSnapshot with false.
        setL7Title("notification.error194.title", descriptor.getName(true), sourceVm.getName());
        setL7Description("notification.error194.text", descriptor.getHost(false), descriptor.getAction(false),
                sourceVm.getName(), descriptor.getSnapshot(false), getReason(reason));
    }
}
