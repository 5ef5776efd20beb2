/*
 * Event for a removed job. It records the job id, keeps only the job name behind a Lombok getter,
 * and describes the removal with the job type name and the job name.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

/**
 * A job was removed.
 */
@Getter
@EventObject(uuid = "A9F5DE7E5BDD47439DE739E8A77AB750",
        id = "job.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobRemovedEvent extends AbstractJobEvent {

    // Only the name is kept, not the Job, so readers of the event never reach the removed object
    // through it.
    private final String jobName;

    public JobRemovedEvent(Job job, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.jobName = job.getName();
        setL7Title("event.job.removed.title");
        setL7Description("event.job.removed.text", descriptor.getJobTypeName(true), job.getName());
    }
}
