/*
 * Event raised when a job execution starts running; Lombok generates getters for the execution id,
 * the initiating user id and the scheduled flag, which the constructor stores alongside a
 * localized title and a description built from the job name and the descriptor's type name.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

@Getter
@EventObject(uuid = "8A9E9ED334A84A680134A84A68D70000", id = "je.running", isTransient = false)
public class JobExecutionRunningEvent extends AbstractJobEvent {

    private final Long jobExecutionId;
    private final boolean scheduled;
    private final Long initiatedByUserId;

    public JobExecutionRunningEvent(Job job, Long jobExecutionId, Long initiatedByUserId, boolean scheduled, JobTypeDescriptor descriptor) {
        // Job info here carries both the job id and the execution id, so the event is linked to
        // this specific run.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));

        this.jobExecutionId = jobExecutionId;
        this.initiatedByUserId = initiatedByUserId;
        this.scheduled = scheduled;

        setL7Title("event.je.running.title");
        setL7Description("event.je.running.text", job.getName(), descriptor.getJobTypeName(false));
    }
}
