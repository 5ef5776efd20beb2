/*
 * Event for a disabled job. It files itself against the job's id, keeps the Job for a Lombok
 * getter, and uses a title key with no arguments and a description naming the job.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

/**
 * A job was disabled. The scheduler drops its triggers.
 */
@Getter
@EventObject(uuid = "D88317836BBA514BD133E86A45ED25CE",
        id = "job.disabled",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobDisabledEvent extends AbstractJobEvent {

    // Held by reference, so getJob returns the same Job the constructor got; the job must be
    // non-null.
    private final Job job;

    public JobDisabledEvent(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.job = job;
        setL7Title("event.job.disabled.title");
        setL7Description("event.job.disabled.text", job.getName());
    }
}
