/*
 * Builds the joex124 job event for one item, a job type descriptor and a string value. It sets the
 * job's id, links only the item by vid, and fills the title and description from the joex124 keys.
 * The string value appears in both texts, while the descriptor appears only in the description.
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
 * Job event "joex124". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "2E1D078A8C7B5196871CCC19BA3C6B7A",
        id = "joex124",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex124 extends AbstractJobEvent {

    public EventJoex124(Job job, Identifiable item, JobTypeDescriptor descriptor, String value) {
        // Without a job, no job info is set and the base class default stays.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        // The title's values are item name, then value. The string is not checked, so a null or
        // empty value reaches the text as it is.
        setL7Title("notification.joex124.title", item == null ? null : item.getName(), value);
        // Here value moves to the third position, after the item name and
        // descriptor.getSourceObject(false). A null descriptor passes null in the middle slot.
        setL7Description("notification.joex124.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false), value);
    }
}
