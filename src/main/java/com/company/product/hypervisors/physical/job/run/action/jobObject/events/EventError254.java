/*
 * Builds the persistent job event error254 in its constructor, linking the job by id and relating
 * the item's vid. Its localized title and description name the item, and the description also
 * names the descriptor's source object. It is shaped like error215 but carries no plugin-sent
 * value. Null arguments are tolerated the same way.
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
 * Job event error254: the physical machine could not be processed.
 */
@EventObject(
        uuid = "72C7DB7ABFA6457E8EFF42C7882F5D83",
        id = "error254",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError254 extends AbstractJobEvent {

    public EventError254(Job job, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error254.title", item == null ? null : item.getName());
        // Description arguments in order: item name, then the descriptor's source object, or null
        // when no descriptor was given.
        setL7Description("notification.error254.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
