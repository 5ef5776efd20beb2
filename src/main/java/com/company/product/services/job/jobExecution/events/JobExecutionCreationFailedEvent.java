/*
 * Persistent event recorded when a job run could not be created, carrying only the job reference
 * and a rendered title and description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A run of a job couldn't be created.
 */
@EventObject(uuid = "CBE4DEF38A5D3DC24DA86C99BE0D35F2",
        id = "je.creation.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionCreationFailedEvent extends AbstractJobEvent {

    public JobExecutionCreationFailedEvent(Job job, JobTypeDescriptor descriptor) {
        // No execution id exists for this event, so the job info holds the job id alone, unlike
        // the created, failed, stopped and succeeded events.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.creation.failed.title");
        // The description's placeholders take the job name, then the job type name.
        setL7Description("event.je.creation.failed.text", job.getName(), descriptor.getJobTypeName(false));
    }
}
