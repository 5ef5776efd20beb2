/*
 * Builds a job event reporting a count of ignored items for a source VM. It links the VM, the
 * source object and the job execution as related items. The count appears in both the title and
 * the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(uuid = "8A3D316D78273C7E0178273CCC0F0211", id = "error346", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY
        .WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError346 extends AbstractJobEvent {

    public EventError346(final Job job,
                         final SourceObject so, final JobExecution je, final Identifiable sourceVm,
                         final long totalIgnored, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(so), InventoryTypeService.toVid(je));
        // totalIgnored is a long placed first in the title; for example, 3 is followed by the VM
        // name and the source object type.
        setL7Title("notification.error346.title", totalIgnored, sourceVm.getName(), descriptor.getSourceObject(false));
        // getLearnMoreTitle and getViewDetailTitle are inherited. The job's toVid value sits
        // between them in the description and is not one of the related items set above.
        setL7Description("notification.error346.text", totalIgnored, getLearnMoreTitle(), InventoryTypeService.toVid(job), getViewDetailTitle());
    }
}
