/*
 * Creates the "error80" event for an item, a transporter host and a free-form value. Related vids
 * are the item's and then the transporter's. The value is passed unchanged, even when null, into
 * both the title and the description. The transporter's name appears only in the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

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
 * Job event "error80". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "37E958090CBF596BBF1ACA21C22B3293",
        id = "error80",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError80 extends AbstractJobEvent {

    // The title receives (item name, value) and the description receives (item name, transporter
    // name, value, source object). Because these positions are fixed, the value is the second
    // title argument but the third description argument. A null job leaves job info unset, and a
    // null item, transporter or descriptor yields null in its slots.
    public EventError80(Job job, Identifiable item, TransporterHost transporter, String value, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), transporter == null ? null : InventoryTypeService.toVid(transporter));
        setL7Title("notification.error80.title", item == null ? null : item.getName(), value);
        setL7Description("notification.error80.text", item == null ? null : item.getName(), transporter == null ? null : transporter.getName(), value, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
