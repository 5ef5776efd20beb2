/*
 * Builds a job event for one source VM whose title carries the job type name, the VM name and the
 * source object type, and whose description is a fixed key with no arguments. The annotation marks
 * the event as non-transient and allows it to be raised as a warning or an error.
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

@EventObject(uuid = "8A8380814F07F854714F07F854E11233", id = "becr004", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr004 extends AbstractJobEvent {

    public EventBecr004(final Job job, final Identifiable sourceVm, final JobTypeDescriptor jobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("notification.becr004.title",
                jobTypeDescriptor.getName(true),
                sourceVm.getName(),
                jobTypeDescriptor.getSourceObject(false));

        // The description does not vary with the job kind, so no job flags are read here, unlike
        // becr002.
        setL7Description("notification.becr004.text");
    }
}
