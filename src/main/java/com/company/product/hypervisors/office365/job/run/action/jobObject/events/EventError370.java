/*
 * Builds a persistent job event whose title and description are fixed keys with no arguments, and
 * links one inventory object to the job.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "A1C972FBCF3244F99A3F5E5D59212E4E",
        id = "office365error370",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError370 extends AbstractJobEvent {

    // Only identifiable feeds the related vid, and its name is not put into either text. The event
    // therefore points to the object solely through that link, and a null identifiable is first
    // dereferenced only when its vid is computed.
    public EventError370(final Job job, final Identifiable identifiable) {
        this.setL7Title("notification.office365.error370.title");
        this.setL7Description("notification.office365.error370.text");
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(identifiable));
    }
}
