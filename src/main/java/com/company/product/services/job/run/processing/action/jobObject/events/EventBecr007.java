/*
 * Builds a job event for one source VM whose title and description take the same four arguments.
 * These are the lower-cased job type name, the VM name, the source object type and an optional
 * second copy of the job type name.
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

@EventObject(uuid = "8A8380814F07F854714F07F854E11237", id = "becr007", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr007 extends AbstractJobEvent {

    public EventBecr007(final Job job, final Identifiable sourceVm, final JobTypeDescriptor jobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        final String sourceObjectType = jobTypeDescriptor.getSourceObject(false);

        // For backup copy jobs this fourth argument is empty, so only the first argument carries
        // the job type name. For any other job both the first and fourth arguments carry it; for
        // example, a name "Backup" becomes "backup" in both.
        final String jobTypePart = !job.isBackupCopyJob()
                ? jobTypeDescriptor.getName(true).toLowerCase()
                : "";

        // getName(true) is called again for the first argument rather than reusing jobTypePart,
        // because jobTypePart may be empty.
        setL7Title("notification.becr007.title",
                jobTypeDescriptor.getName(true).toLowerCase(),
                sourceVm.getName(), sourceObjectType,
                jobTypePart);

        setL7Description("notification.becr007.text",
                jobTypeDescriptor.getName(true).toLowerCase(),
                sourceVm.getName(), sourceObjectType,
                jobTypePart);
    }
}
