/*
 * Binds one execution step to the service that persists its data, so an action can pass on the
 * transport modes it used without holding either. A missing step, a null collection and an empty
 * collection are all ignored.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Collection;

/**
 * Records on an execution step the transport modes its data copy used.
 */
public class StepTransportModeListener {

    /**
     * May be null, and reportTransportModes then does nothing.
     */
    private final JobExecutionStep jobExecutionStep;
    private final JobExecutionStepService jobExecutionStepService;

    public StepTransportModeListener(JobExecutionStep jobExecutionStep, JobExecutionStepService jobExecutionStepService) {
        this.jobExecutionStep = jobExecutionStep;
        this.jobExecutionStepService = jobExecutionStepService;
    }

    /**
     * isSource is handed to the service unchanged.
     */
    public void reportTransportModes(Collection<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        // A step that could not be read is null; there is then nothing to record the modes on.
        if (jobExecutionStep == null || transportModes == null || transportModes.isEmpty()) {
            return;
        }
        // Reached only with a step and at least one mode, so the service never receives an empty
        // collection.
        jobExecutionStepService.reportTransportModes(jobExecutionStep, transportModes, isSource);
    }
}
