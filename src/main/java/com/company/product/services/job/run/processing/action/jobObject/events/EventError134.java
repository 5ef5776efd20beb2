/*
 * Builds the "error134" job event for a VM and a discovery item. It follows the same steps as the
 * other job events here: optional job info, vids of both objects, then the localized title and
 * text keys filled with their names.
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
 * Job event "error134". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "D1B67A5D59555224B4C0AC9F573D68DF",
        id = "error134",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError134 extends AbstractJobEvent {

    // The title takes two names, VM then discovery item. The text takes those two plus the
    // descriptor's source object. For example, VM "vm7", a null discovery item and a descriptor
    // give text arguments ("vm7", null, source).
    public EventError134(Job job, Identifiable vm, Identifiable discoveryItem, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Nulls keep their position, so the discovery item vid is always the second entry.
        setRelatedVids(vm == null ? null : InventoryTypeService.toVid(vm), discoveryItem == null ? null : InventoryTypeService.toVid(discoveryItem));
        setL7Title("notification.error134.title", vm == null ? null : vm.getName(), discoveryItem == null ? null : discoveryItem.getName());
        setL7Description("notification.error134.text", vm == null ? null : vm.getName(), discoveryItem == null ? null : discoveryItem.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
