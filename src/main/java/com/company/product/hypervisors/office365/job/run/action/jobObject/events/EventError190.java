/*
 * Builds a persisted job event (isTransient is false) that can carry a warning or an error
 * severity. It records the job id, the item's vid, and localized title and description keys with
 * their arguments. The reason text arrives from the caller as value.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error190: (a warning) an item of the Microsoft 365 account was skipped, for the reason the plugin sent.
 */
@EventObject(
        uuid = "8819A6CA792746BA9D0980660F0C2E06",
        id = "error190",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError190 extends AbstractJobEvent {

    // Every argument may be null. A null job leaves the job info unset, a null item gives no
    // related vids and a null name, and a null descriptor gives a null source object.
    public EventError190(Job job, Identifiable item, String value, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error190.title", item == null ? null : item.getName());
        // The description arguments are, in order: the item name, the reason value, and the
        // descriptor's source object fetched with false.
        setL7Description("notification.error190.text", item == null ? null : item.getName(), value, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
