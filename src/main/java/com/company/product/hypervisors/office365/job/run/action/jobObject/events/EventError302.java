/*
 * Builds a job event about a source object in its constructor: job info from the job's id, two
 * related vids from the source object and the job execution, a title with the source object name,
 * and a description with that name, the caller's value and the descriptor's getSourceObject(false)
 * result.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Job event error302: (a warning) the source object was partly processed; the value says what was skipped.
 */
@EventObject(
        uuid = "BB156D4A2AA3404CAB14DFD63F107EFF",
        id = "error302",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError302 extends AbstractJobEvent {

    // The parameters follow the same shape as EventError276; so, descriptor and je are each
    // null-checked on their own before use, so any of them may be missing and simply becomes a
    // null argument.
    public EventError302(Job job, SourceObject so, String value, JobTypeDescriptor descriptor, JobExecution je) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(so == null ? null : InventoryTypeService.toVid(so), je == null ? null : InventoryTypeService.toVid(je));
        setL7Title("notification.error302.title", so == null ? null : so.getName());
        setL7Description("notification.error302.text", so == null ? null : so.getName(), value, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
