/*
 * Persistent event recorded when a job run has stopped, keeping the job and execution ids, the
 * free-text reason, the typed stop reason and the time spent. The constructor links the event to
 * both ids, stores the raw values and renders a description from the job name, type name,
 * formatted time and reason.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * A run of a job was stopped.
 */
@Getter
@EventObject(uuid = "7443059F35135C21D1F57D1CB844D870",
        id = "je.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionStoppedEvent extends AbstractJobEvent {

    private final Long jobId;
    private final Long jobExecutionId;
    // Kept as passed, so it may be null while the description shows the logs fallback.
    private final String reason;
    private final JobRunTask.STOP_REASON stopReason;
    private final int timeSpent;

    // stopReason is null when nobody stopped the run from outside.
    public JobExecutionStoppedEvent(Job job, String reason, JobRunTask.STOP_REASON stopReason, int timeSpent, Long jobExecutionId,
            JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobId = job.getId();
        this.jobExecutionId = jobExecutionId;
        this.reason = reason;
        this.stopReason = stopReason;
        this.timeSpent = timeSpent;
        setL7Title("event.je.stopped.title");
        // Only the text reason reaches the description; stopReason is kept for listeners through
        // its getter and is never rendered here.
        setL7Description("event.je.stopped.text", job.getName(), descriptor.getJobTypeName(false), RenderingUtils.prettySeconds(timeSpent),
                getReason(reason != null ? reason : Lang.get("common.reason.logs")));
    }
}
