/*
 * Builds the "error13" job event for an item and a transporter host. When a job is given its id is
 * stored as job info. The two vids link the event to both objects, and the localized texts take
 * their names.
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
 * Job event "error13". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "03C323B1EBA1596FA67937DBC9778605",
        id = "error13",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError13 extends AbstractJobEvent {

    // The title receives the item name alone. The text receives the item name, the transporter
    // name and the descriptor's source object. Any null argument is forwarded as null in the same
    // slot.
    public EventError13(Job job, Identifiable item, TransporterHost transporter, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The order is item first, transporter second. A null object gives a null entry instead of
        // a skipped one.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), transporter == null ? null : InventoryTypeService.toVid(transporter));
        setL7Title("notification.error13.title", item == null ? null : item.getName());
        setL7Description("notification.error13.text", item == null ? null : item.getName(), transporter == null ? null : transporter.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
