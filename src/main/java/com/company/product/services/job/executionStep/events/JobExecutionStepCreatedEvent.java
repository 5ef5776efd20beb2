/*
 * Transient event carrying a newly created execution step to listeners; the annotation registers
 * it as jes.created with INFO as its only severity.
 */
package com.company.product.services.job.executionStep.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Getter;

/**
 * A step of a job run was created. Transient: it only reaches the listeners.
 */
@Getter
@EventObject(uuid = "72848120D210B85C5B0CD6A1534502DA",
        id = "jes.created",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class JobExecutionStepCreatedEvent extends AbstractEvent {

    private final JobExecutionStep step;

    // Keeps the reference it is given, unchanged; unlike the job execution events, it sets no job
    // info, title or description.
    public JobExecutionStepCreatedEvent(JobExecutionStep step) {
        this.step = step;
    }
}
