/*
 * Builds the joex141 job event about one source VM of a job run; the event is kept non-transient
 * and raised as warning or error. Its title and description are rendered from the VM and the job
 * type descriptor.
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

@EventObject(
        uuid = "8A8380814F07F854714F07F854E11239",
        id = "joex141",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventJoex141 extends AbstractJobEvent {

    // op, sourceVm and descriptor are all dereferenced without checks, so none may be null.
    public EventJoex141(Job op, Identifiable sourceVm, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(op.getId()));
        // Only the source VM is attached as a related id.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        // String.toLowerCase() lower-cases the job type name with the default locale, so a name
        // "Backup Job" shows as "backup job"; the target object is taken with the false flag.
        setL7Title("notification.joex141.title", descriptor.getName(true).toLowerCase(), sourceVm.getName(), descriptor.getTargetObject(false));
        // The VM name is repeated here as the description's only argument.
        setL7Description("notification.joex141.text", sourceVm.getName());
    }
}
