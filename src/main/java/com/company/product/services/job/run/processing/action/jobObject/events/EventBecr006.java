/*
 * Builds a job event for one source VM whose title names a caller-supplied save point type instead
 * of the job type name. The source object type is read from the descriptor once and reused by both
 * the title and the description.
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

@EventObject(uuid = "8A8380814F07F854714F07F854E11236", id = "becr006", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
public class EventBecr006 extends AbstractJobEvent {

    // savePointType is placed unchanged as the first title argument; this constructor does no
    // lookup or formatting on it.
    public EventBecr006(final Job job, final Identifiable sourceVm, final JobTypeDescriptor jobTypeDescriptor, final String savePointType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        final String sourceObjectType = jobTypeDescriptor.getSourceObject(false);
        setL7Title("notification.becr006.title", savePointType, sourceVm.getName(), sourceObjectType);
        // The description repeats the VM name and the source object type but leaves out both the
        // job type and the save point type.
        setL7Description("notification.becr006.text", sourceVm.getName(), sourceObjectType);
    }
}
