/*
 * Persistent event recorded while a job run is being stopped, holding only the job reference and
 * the rendered text.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

/**
 * A run of a job is being stopped.
 */
@EventObject(uuid = "E0D19F65EE82448071802BDB6CBAB12A",
        id = "je.stopping",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionStoppingEvent extends AbstractJobEvent {

    public JobExecutionStoppingEvent(Job job, String reason, JobTypeDescriptor descriptor) {
        // No execution id is passed in, so the job info carries the job id alone.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.stopping.title");
        // The placeholder order here is job name, reason, type name, unlike the stopped and failed
        // events where the type name comes second; the text behind the key has to match this
        // order.
        setL7Description("event.je.stopping.text", job.getName(), getReason(reason != null ? reason : Lang.get("common.reason.logs")),
                descriptor.getJobTypeName(false));
    }
}
