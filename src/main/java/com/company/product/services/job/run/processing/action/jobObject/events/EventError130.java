/*
 * Builds the "error130" job event for a VM together with an arbitrary flag object. It sets job
 * info for a non-null job, links the VM's vid, and places the VM name and the flag's text form
 * into the localized texts.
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
 * Job event "error130". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "8AEF2E17447E58A69CBC0B100D5205D6",
        id = "error130",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError130 extends AbstractJobEvent {

    // The flag appears only in the text, never in the title. It is converted with String.valueOf,
    // so a null flag becomes the string "null" and Boolean.TRUE becomes "true", while the VM name
    // stays null when the VM is null.
    public EventError130(Job job, Identifiable vm, Object flag, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(vm == null ? null : InventoryTypeService.toVid(vm));
        setL7Title("notification.error130.title", vm == null ? null : vm.getName());
        setL7Description("notification.error130.text", vm == null ? null : vm.getName(), String.valueOf(flag), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
