/*
 * Builds the error38 job notification for an item with an extra value, using setters inherited
 * from AbstractJobEvent. The item's vid relates the event to it. The item name and value feed the
 * title, and the description feeds them again ahead of the descriptor's source object.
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
 * Job event "error38". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "84B94C7F6AAD5C55B14D8118FB499300",
        id = "error38",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError38 extends AbstractJobEvent {

    public EventError38(Job job, Identifiable item, String value, JobTypeDescriptor descriptor) {
        // No job means no job info; nothing else depends on it.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        // The value goes in raw, including null, as the title's second argument. It holds the same
        // position in the description.
        setL7Title("notification.error38.title", item == null ? null : item.getName(), value);
        setL7Description("notification.error38.text", item == null ? null : item.getName(), value, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
