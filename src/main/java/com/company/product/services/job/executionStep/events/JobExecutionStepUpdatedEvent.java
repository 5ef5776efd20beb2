/*
 * Transient event carrying an updated execution step to listeners; the annotation registers it as
 * jes.updated with INFO as its only severity.
 */
package com.company.product.services.job.executionStep.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Getter;

/**
 * A step of a job run was updated. Transient: it only reaches the listeners.
 */
@Getter
@EventObject(uuid = "37FA557BE0EF0DBD6DBABB1FEA73B662",
        id = "jes.updated",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class JobExecutionStepUpdatedEvent extends AbstractEvent {

    private final JobExecutionStep step;

    // Keeps the reference it is given, unchanged; unlike the job execution events, it sets no job
    // info, title or description.
    public JobExecutionStepUpdatedEvent(JobExecutionStep step) {
        this.step = step;
    }
}
