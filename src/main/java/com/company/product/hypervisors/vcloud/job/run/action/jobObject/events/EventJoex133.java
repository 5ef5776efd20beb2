/*
 * Builds the persisted job event joex133 from a job, the affected inventory item and a job type
 * descriptor. Any argument may be null. Job info is set only with a job, and a null item or
 * descriptor turns the related vid and the text parameters into null. Unlike joex132, the
 * description carries no job name.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "joex133": a vApp failed, so its VMs that were done are counted as failed.
 */
@EventObject(
        uuid = "E0A2B98DF6FA42BB99BF99605687DE38",
        id = "joex133",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex133 extends AbstractJobEvent {

    public EventJoex133(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The item's vid links the event to that inventory object; with no item, the related vid
        // is null.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.joex133.title", item == null ? null : item.getName());
        // Parameter order is item name, then the descriptor's source object text from
        // getSourceObject(false); the template expects these two values.
        setL7Description("notification.joex133.text", item == null ? null : item.getName(),
                descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
