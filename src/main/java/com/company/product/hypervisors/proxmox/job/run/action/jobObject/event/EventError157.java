/*
 * Defines a persistent job event, raised at warning or error severity, about a source object on a
 * transporter host. The constructor sets the title from the object's name and the description from
 * the transporter's name and the object's name, then links the event to the job by its id and to
 * the object through its vid.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * unique = true is set here but is not set on the other event classes in this package.
 */
@EventObject(
        uuid = "2717876A65DF4593811327C6ECC94338",
        id = "error157",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError157 extends AbstractJobEvent {
    public EventError157(Job job, Identifiable so, TransporterHost transporter) {
        setL7Title("proxmox.event.backup.vm.template.disk.inactive.title", so.getName());
        // The description arguments go transporter name first and object name second, so the text
        // for this key must use them in that order.
        setL7Description("proxmox.event.backup.vm.template.disk.inactive.text",
                transporter.getName(), so.getName());
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(so));
    }
}
