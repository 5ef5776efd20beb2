/*
 * Builds a non-transient, critical job event that names a job, a source VM and a transporter host.
 * The title takes the job type name from the descriptor, the VM name and the descriptor's source
 * object. The description takes the host name and a reason that the inherited getReason derives
 * from the throwable. Unlike the parameter-aware events here, it links itself to the job by id and
 * to the VM and host by their VIDs.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "EDB0DAB8BB6F44E6B75335643B27BB8C",
        id = "novpn2",
        isTransient = false,
        isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventNovpn2 extends AbstractJobEvent {

    public EventNovpn2(Job job, Identifiable sourceVm, TransporterHost th, JobTypeDescriptor descriptor, Throwable t) {
        setL7Title("notification.novpn2.title",
                descriptor.getName(true),
                sourceVm.getName(),
                descriptor.getSourceObject(false));

        setL7Description("notification.novpn2.text",
                th.getName(),
                getReason(t));


        setJobInfo(EventJobInfo.create(job.getId()));
        // Relates the event to both the source VM and the host, in that order, by converting each
        // to a VID.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(th));

    }
}
