/*
 * Persistent event recorded when a job run succeeds, shaped like the failed event: the job and
 * execution ids, the reason and the time spent are kept for listeners, and a title and a
 * description are rendered from the job name, type name, formatted time and reason.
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
 * A run of a job succeeded.
 */
@Getter
@EventObject(uuid = "356E7F57180145192D20FDBDB69A9376",
        id = "je.succeeded",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionSucceededEvent extends AbstractJobEvent {

    private final Long jobId;
    private final Long jobExecutionId;
    // Kept as passed, so the getter can return null while the description shows the logs fallback.
    private final String reason;
    private final int timeSpent;

    // A null reason is shown as the plain reason text of the logs.
    public JobExecutionSucceededEvent(Job job, String reason, int timeSpent, Long jobExecutionId, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobId = job.getId();
        this.jobExecutionId = jobExecutionId;
        this.reason = reason;
        this.timeSpent = timeSpent;
        setL7Title("event.je.succeeded.title");
        // The one-argument getReason is inherited from the event base, not the Lombok getter;
        // timeSpent is formatted by RenderingUtils.prettySeconds only for display.
        setL7Description("event.je.succeeded.text", job.getName(), descriptor.getJobTypeName(false), RenderingUtils.prettySeconds(timeSpent),
                getReason(reason != null ? reason : Lang.get("common.reason.logs")));
    }
}
