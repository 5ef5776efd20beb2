/*
 * Builds a critical job event for a source item whose description reports a second item and a
 * caller-supplied blocking activity string. Only the source item is linked to the event; the
 * second item appears in the description text alone.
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

@EventObject(uuid = "8A9E9EF241CC38C10141AB38C8D60001", id = "error330", isTransient = false, isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError330 extends AbstractJobEvent {

    public EventError330(final Job job, final Identifiable sourceItem, final Identifiable lockItem,
                         final String blockingActivity, JobTypeDescriptor sourceJobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem));
        setL7Title("notification.error330.title",
                sourceJobTypeDescriptor.getName(true),
                sourceItem.getName(),
                sourceJobTypeDescriptor.getSourceObject(false));
        // The description gives lockItem's name, then the value
        // InventoryTypeService.getHumanDisplayName returns for it, then blockingActivity, in that
        // order.
        setL7Description("notification.error330.text",
                lockItem.getName(), InventoryTypeService.getHumanDisplayName(lockItem), blockingActivity);
    }
}
