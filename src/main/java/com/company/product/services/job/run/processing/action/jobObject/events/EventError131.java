/*
 * Builds the "error131" job event linking a VM and a discovery item. The job id goes into the job
 * info only when a job is given. Both vids are linked, and both names appear in the localized
 * title and text.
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
 * Job event "error131". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "9A3D165766125C02A169F83BAE6F3B83",
        id = "error131",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError131 extends AbstractJobEvent {

    // Title arguments are the VM name then the discovery item name. The text repeats those two and
    // adds the descriptor's source object, read with false. A null VM or discovery item yields
    // null in its slot.
    public EventError131(Job job, Identifiable vm, Identifiable discoveryItem, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The VM vid always comes first and the discovery item vid second, with null standing in
        // for a missing object.
        setRelatedVids(vm == null ? null : InventoryTypeService.toVid(vm), discoveryItem == null ? null : InventoryTypeService.toVid(discoveryItem));
        setL7Title("notification.error131.title", vm == null ? null : vm.getName(), discoveryItem == null ? null : discoveryItem.getName());
        setL7Description("notification.error131.text", vm == null ? null : vm.getName(), discoveryItem == null ? null : discoveryItem.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
