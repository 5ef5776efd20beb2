/*
 * Builds a job event about one VM item entirely in its constructor, filling in job info, one
 * related vid, a title and a description. Every argument may be null.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "sr1". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "03EF3F2780425CB8B282973C95761F0F",
        id = "sr1",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class AlarmSr1 extends AbstractJobEvent {

    // Each null argument becomes a null vid or text argument rather than an exception, and a null
    // job leaves job info unset. The description gets the VM name and
    // descriptor.getSourceObject(false).
    public AlarmSr1(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(vm == null ? null : InventoryTypeService.toVid(vm));
        setL7Title("notification.sr1.title", vm == null ? null : vm.getName());
        setL7Description("notification.sr1.text", vm == null ? null : vm.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
