/*
 * Event for an enabled job, mirroring the disabled event. It files itself against the job's id and
 * keeps the Job for a Lombok getter. It names the job only in the description; the title key takes
 * no argument.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

/**
 * A job was enabled. The scheduler adds its triggers.
 */
@Getter
@EventObject(uuid = "58B22EC0C51DC3BB062FF79C068F15E6",
        id = "job.enabled",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class JobEnabledEvent extends AbstractJobEvent {

    // The constructor reads job.getId() first, so a null job fails before this field is set.
    private final Job job;

    public JobEnabledEvent(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.job = job;
        setL7Title("event.job.enabled.title");
        setL7Description("event.job.enabled.text", job.getName());
    }
}
