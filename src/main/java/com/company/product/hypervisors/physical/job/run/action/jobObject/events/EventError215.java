/*
 * Builds the persistent job event error215 entirely in its constructor: it links the job by id,
 * relates the item's vid and fills the localized title and description from message keys. Every
 * argument may be null; a null job leaves the job info unset, and a null item or descriptor passes
 * null into the matching message argument.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error215: processing of the physical machine failed for the reason the plugin sent.
 */
@EventObject(
        uuid = "4DA8237FAFD44AF1A7A8CE9A078C27E8",
        id = "error215",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError215 extends AbstractJobEvent {

    public EventError215(Job job, Identifiable item, String value, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error215.title", item == null ? null : item.getName());
        // Description arguments in order: item name, the plugin-sent value as given, then the
        // descriptor's source object rendered with getSourceObject(false).
        setL7Description("notification.error215.text", item == null ? null : item.getName(), value, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
