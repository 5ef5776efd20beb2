/*
 * Creates the "error9" event, which relates an item to a target backup object. It sets job info
 * from the job id and two related vids in the order item, then target. Both names go into the
 * title and the description. The description also adds the descriptor's source object as its last
 * argument.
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
 * Job event "error9". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "477CB17B241450348F5F78A305D595AA",
        id = "error9",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError9 extends AbstractJobEvent {

    // Item and target are both plain Identifiables, handled with the same null checks. A missing
    // target therefore leaves (itemVid, null) as vids and (itemName, null) as title arguments. A
    // null job skips job info entirely.
    public EventError9(Job job, Identifiable item, Identifiable targetBackupObject, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), targetBackupObject == null ? null : InventoryTypeService.toVid(targetBackupObject));
        setL7Title("notification.error9.title", item == null ? null : item.getName(), targetBackupObject == null ? null : targetBackupObject.getName());
        setL7Description("notification.error9.text", item == null ? null : item.getName(), targetBackupObject == null ? null : targetBackupObject.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
