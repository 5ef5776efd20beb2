/*
 * Builds the non-transient job event error18 for an item with a reason and a learnMore string. The
 * constructor records the job id, links the item's vid and puts the item name and learnMore in the
 * title. The description gets the item name, the processed reason, learnMore and the descriptor's
 * source object. Item and descriptor are null-checked, while the two strings pass as given.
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
 * Job event "error18". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "291A72B0162A5674B14B3EEDD304664B",
        id = "error18",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError18 extends AbstractJobEvent {

    public EventError18(Job job, Identifiable item, String reason, String learnMore, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error18.title", item == null ? null : item.getName(), learnMore);
        // The raw reason is not used here. It goes through the inherited getReason first, and
        // whatever that returns fills the second slot.
        setL7Description("notification.error18.text", item == null ? null : item.getName(), getReason(reason), learnMore, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
