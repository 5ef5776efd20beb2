/*
 * Builds the non-transient job event error25 for an item and a caller-supplied value. The
 * constructor records the job id and links the item's vid. It fills the title with the item name
 * and value, and the description with the same two plus the descriptor's source object. Item and
 * descriptor are null-checked, while the value string is passed as given.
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
 * Job event "error25". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "884AEA900DAB54D3BFBCE8FECD63F03A",
        id = "error25",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError25 extends AbstractJobEvent {

    public EventError25(Job job, Identifiable item, String value, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error25.title", item == null ? null : item.getName(), value);
        // The value sits second here, ahead of the descriptor's source object, which is the order
        // in which the text for this key receives them.
        setL7Description("notification.error25.text", item == null ? null : item.getName(), value, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
