/*
 * Job event about a busy transporter: the constructor fills the title key with the transporter
 * name and the description key with the job and transporter names, links the event to the job by
 * its id, and sets the transporter's vid from InventoryTypeService.toVid as related.
 */
package com.company.product.services.transporter.loadBalancing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A job waits because a transporter it needs is busy with other work.
 */
@EventObject(uuid = "5CEFA3A3332D443BDBA9BFC9A755FE36", id = "TransporterIsBusyAlarm", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TransporterIsBusyAlarm extends AbstractJobEvent {

    // Both arguments are dereferenced at once, so neither may be null.
    public TransporterIsBusyAlarm(Job job, TransporterHost th) {
        setL7Title("event.transporter.is.busy.title", th.getName());
        setL7Description("event.transporter.is.busy.text", job.getName(), th.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(th));
    }
}
