/*
 * Builds the non-transient job event error147 for one item. The constructor records the job id,
 * links the item's vid, and fills the localized title and description from the item name, the
 * descriptor's source object and a verification type rendered as text. Every input may be null.
 * Each one is checked before use, so a missing input becomes a null argument instead of a failure.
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
 * Job event "error147". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "AFDAFA2A91AB512AB63C83263055C2CF",
        id = "error147",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError147 extends AbstractJobEvent {

    // String.valueOf turns any verificationType into text through its toString, so a null one
    // becomes the four-letter text null rather than a null argument. An enum value, for example,
    // shows its constant name.
    public EventError147(Job job, Identifiable item, JobTypeDescriptor descriptor, Object verificationType) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error147.title", item == null ? null : item.getName());
        setL7Description("notification.error147.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false), String.valueOf(verificationType));
    }
}
