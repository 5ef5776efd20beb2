/*
 * Reports, as a critical job event, that the direct-connect transporter of a job's source cannot
 * serve the job. The event is tied to the job by its id and to both the source and the transporter
 * through their vids.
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
 * The direct-connect transporter of a job's source cannot be used for the job, for the given reason.
 */
@EventObject(uuid = "276E311D6D0322D0E4F0E9BBDD206DF8", id = "novpn1", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventNovpn1 extends AbstractJobEvent {

    // The title draws on the descriptor twice and on the source name, and the text uses the
    // transporter name and getReason(reason). job, source, th and descriptor are all dereferenced,
    // so none of them may be null.
    public EventNovpn1(Job job, Identifiable source, TransporterHost th, JobTypeDescriptor descriptor, String reason) {
        setL7Title("notification.novpn1.title", descriptor.getName(true), source.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.novpn1.text", th.getName(), getReason(reason));
        setJobInfo(EventJobInfo.create(job.getId()));
        // The source is related first, then the transporter, each converted to a vid.
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(th));
    }
}
