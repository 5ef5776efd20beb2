/*
 * Event raised on job creation. The constructor ties it to the job's id and keeps the job, its
 * name and the save origin for Lombok getters. The title takes no arguments; the description is
 * built from the job type name and the job name.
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
 * A job was created.
 */
@Getter
@EventObject(uuid = "E5696AFD40225B1BEEBA33B606B40AB6",
        id = "job.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobCreatedEvent extends AbstractJobEvent {

    private final Job job;
    // Copied once at construction, so it keeps the name the job had when the event was built even
    // if the Job is renamed later.
    private final String jobName;
    private final SaveJobRequest.SAVE_ORIGIN origin;

    public JobCreatedEvent(Job job, JobTypeDescriptor descriptor, SaveJobRequest.SAVE_ORIGIN origin) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.job = job;
        this.jobName = job.getName();
        this.origin = origin;
        setL7Title("event.job.created.title");
        setL7Description("event.job.created.text", descriptor.getJobTypeName(true), job.getName());
    }
}
