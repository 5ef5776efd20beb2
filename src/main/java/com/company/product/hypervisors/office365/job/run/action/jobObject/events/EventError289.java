/*
 * Builds a job event about one item in its constructor, linking it to the job's id and the item's
 * vid and setting a title and description by message key, both with just the item name as
 * argument.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error289: the item could not be backed up because it is in use.
 */
@EventObject(
        uuid = "3C3B20B229AB449F83749F649EA77AE2",
        id = "error289",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError289 extends AbstractJobEvent {

    // No extra value is taken, so the description carries nothing but the item name; a null item
    // makes that name null, and a null job skips job info.
    public EventError289(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error289.title", item == null ? null : item.getName());
        setL7Description("notification.error289.text", item == null ? null : item.getName());
    }
}
