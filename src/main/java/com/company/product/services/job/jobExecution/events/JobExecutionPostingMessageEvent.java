/*
 * Persistent event recorded when a message is posted to a running job, rendered into a title and a
 * description.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * A message posted to a running job.
 */
@EventObject(uuid = "34151CB6BD08EC339052FD3A963193B9",
        id = "je.posting.message",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionPostingMessageEvent extends AbstractJobEvent {

    public JobExecutionPostingMessageEvent(Job job, String message, JobTypeDescriptor descriptor) {
        // Tied to the job id only; the event carries no execution id.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.posting.message.title");
        // The message is passed as given, with no null fallback, after the job name and type name;
        // unlike the stop and fail events, it does not go through getReason.
        setL7Description("event.je.posting.message.text", job.getName(), descriptor.getJobTypeName(false), message);
    }
}
