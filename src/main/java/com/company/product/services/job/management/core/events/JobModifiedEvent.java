/*
 * Event for a changed job, built the same way as the creation event. It files itself against the
 * job's id and keeps the job, its name and the save origin for Lombok getters. The title takes no
 * arguments.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

/**
 * A job was changed.
 */
@Getter
@EventObject(uuid = "851B729F4800E7271188766CB046C3B7",
        id = "job.modified",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobModifiedEvent extends AbstractJobEvent {

    private final Job job;
    // Captured from job.getName() at construction, so it holds the name at the time of the change.
    private final String jobName;
    private final SaveJobRequest.SAVE_ORIGIN origin;

    public JobModifiedEvent(Job job, JobTypeDescriptor descriptor, SaveJobRequest.SAVE_ORIGIN origin) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.job = job;
        this.jobName = job.getName();
        this.origin = origin;
        setL7Title("event.job.modified.title");
        // getJobTypeName is called with true here, as in the created and removed events.
        setL7Description("event.job.modified.text", descriptor.getJobTypeName(true), job.getName());
    }
}
