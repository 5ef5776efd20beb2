/*
 * Reports, as a critical job event, that a job's direct-connect transporter failed while the job
 * used it. It links the job id and the vids of the source and the transporter.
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

/**
 * The direct-connect transporter of a job's source failed while the job used it.
 */
@EventObject(uuid = "AD492A188EF7E5BE117DF468610F3AC3", id = "novpn12", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventNovpn12 extends AbstractJobEvent {

    // The title has the same layout as the novpn1 event. The reason in the text comes from the
    // Throwable through getReason(t) rather than from a string.
    public EventNovpn12(Job job, Identifiable source, TransporterHost th, JobTypeDescriptor descriptor, Throwable t) {
        setL7Title("notification.novpn12.title", descriptor.getName(true), source.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.novpn12.text", th.getName(), getReason(t));
        // Only the job id goes into the job info; the Job object itself is not stored here.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(th));
    }
}
