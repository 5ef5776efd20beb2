/*
 * Builds a job event about a source object in its constructor, linking it to the job's id and the
 * source object's vid and setting a title with its name and a description with its name and the
 * descriptor's getSourceObject(false) result.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Job event error329: (a warning) the source object holds no items to process.
 */
@EventObject(
        uuid = "A15F394EF9914F9EB7383308EB07F7F6",
        id = "error329",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError329 extends AbstractJobEvent {

    // Unlike EventError276 and EventError302, no job execution is taken, so setRelatedVids
    // receives just one vid, which is null when so is null.
    public EventError329(Job job, SourceObject so, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(so == null ? null : InventoryTypeService.toVid(so));
        setL7Title("notification.error329.title", so == null ? null : so.getName());
        setL7Description("notification.error329.text", so == null ? null : so.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
