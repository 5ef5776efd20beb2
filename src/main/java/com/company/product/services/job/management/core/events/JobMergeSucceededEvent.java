/*
 * Event for a finished merge of two jobs. It has no fields, so all a reader sees comes from the
 * job id chosen for filing and from the rendered title and description.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * Two jobs were merged.
 */
@EventObject(uuid = "0C0811ACB9EF2C3E747F5C8E6C72C386",
        id = "job.merge.succeeded",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobMergeSucceededEvent extends AbstractJobEvent {

    // The event is raised for each of the two jobs; source tells which one it is filed against.
    public JobMergeSucceededEvent(Job sourceJob, Job targetJob, boolean source, JobTypeDescriptor descriptor) {
        // The ternary yields sourceJob when source is true, else targetJob; only that job's id is
        // recorded.
        setJobInfo(EventJobInfo.create((source ? sourceJob : targetJob).getId()));
        setL7Title("event.job.merge.succeeded.title");
        // The argument order is source name, target name, then job type name, matching the pending
        // event's description.
        setL7Description("event.job.merge.succeeded.text", sourceJob.getName(), targetJob.getName(), descriptor.getJobTypeName(false));
    }
}
