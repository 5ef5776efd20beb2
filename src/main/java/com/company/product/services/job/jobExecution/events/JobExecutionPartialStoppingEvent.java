/*
 * Event raised when a job's execution stops only partially; its constructor links the event to the
 * job id alone and fills a localized description with the job name, a reason and a job-type label.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A8380816224D416016224D4169D0000", id = "je.partial.stopping", isTransient = false, supportedSeverities =
    {
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.INFO
    }
)
public class JobExecutionPartialStoppingEvent extends AbstractJobEvent {

    public JobExecutionPartialStoppingEvent(Job job, String reason, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.stopping.partial.title");
        // A null reason falls back to the localized logs message. Real-time replication jobs show
        // the literal "job" instead of a type name, so descriptor is read, and must be non-null,
        // only for other job types.
        setL7Description("event.je.stopping.partial.text",
                job.getName(),
                getReason(reason != null ? reason : Lang.get("common.reason.logs")),
                (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) ? "job" : descriptor.getJobTypeName(false));
    }

}
