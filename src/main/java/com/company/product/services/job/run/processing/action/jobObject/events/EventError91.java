/*
 * Creates the "error91" event, which relates an item to a host object. Job info comes from the job
 * id, and the related vids are the item's and then the host's. Both names appear in the title, and
 * the description repeats them and appends the descriptor's source object.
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

/**
 * Job event "error91". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "583DAA5D31EA5195900A696D91F42753",
        id = "error91",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError91 extends AbstractJobEvent {

    // Item, host and descriptor are each null-checked separately. A missing host therefore gives
    // vids (itemVid, null) and title arguments (itemName, null) without failing. Job info is set
    // only when a job exists.
    public EventError91(Job job, Identifiable item, Identifiable host, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), host == null ? null : InventoryTypeService.toVid(host));
        setL7Title("notification.error91.title", item == null ? null : item.getName(), host == null ? null : host.getName());
        setL7Description("notification.error91.text", item == null ? null : item.getName(), host == null ? null : host.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
