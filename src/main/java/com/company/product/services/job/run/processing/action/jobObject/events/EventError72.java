/*
 * Creates the "error72" event for a job and one inventory item, and fills the inherited event
 * state in a fixed order. The job's id becomes the job info, the item's vid becomes the only
 * related vid, and the localized title and description receive the item name and the descriptor's
 * source object as arguments.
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
 * Job event "error72". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "F986C6EEF110563B84EBDCC51329B125",
        id = "error72",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError72 extends AbstractJobEvent {

    // Every argument may be null: a null job leaves job info unset, and a null item or descriptor
    // puts null in its argument position instead of throwing. The title gets one argument (item
    // name) and the description gets two (item name, then source object), so reordering them
    // changes which value each position of the key receives.
    public EventError72(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error72.title", item == null ? null : item.getName());
        setL7Description("notification.error72.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
