/*
 * Persistent event recorded when a job run fails, keeping the job and execution ids, the reason
 * and the time spent for listeners. The constructor links the event to both ids, stores the raw
 * values, then builds the title and a description from the job name, type name, formatted time and
 * reason.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * A run of a job failed.
 */
@Getter
@EventObject(uuid = "EAF521F017D9970E8D56389F1A70FD55",
        id = "je.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionFailedEvent extends AbstractJobEvent {

    private final Long jobId;
    private final Long jobExecutionId;
    // Holds the reason as passed, so the Lombok getter may return null even though the description
    // shows the logs fallback.
    private final String reason;
    private final int timeSpent;

    // A null reason is shown as the plain reason text of the logs.
    public JobExecutionFailedEvent(Job job, String reason, int timeSpent, Long jobExecutionId, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobId = job.getId();
        this.jobExecutionId = jobExecutionId;
        this.reason = reason;
        this.timeSpent = timeSpent;
        setL7Title("event.je.failed.title");
        // The one-argument getReason is the inherited helper, not the no-argument Lombok getter of
        // the reason field; timeSpent goes through RenderingUtils.prettySeconds only for display.
        setL7Description("event.je.failed.text", job.getName(), descriptor.getJobTypeName(false), RenderingUtils.prettySeconds(timeSpent),
                getReason(reason != null ? reason : Lang.get("common.reason.logs")));
    }
}
