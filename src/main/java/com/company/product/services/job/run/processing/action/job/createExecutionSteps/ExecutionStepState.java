/*
 * Wraps the map it is given without copying it, so everyone holding this state sees the same
 * entries and the same ExecutionStepMetadata objects.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import java.util.Map;

/**
 * Run state left by CreateExecutionSteps: the execution step of each job object, keyed by the job
 * object's vid.
 */
public class ExecutionStepState {

    private final Map<String, ExecutionStepMetadata> jobObjectToStep;

    public ExecutionStepState(Map<String, ExecutionStepMetadata> jobObjectToStep) {
        this.jobObjectToStep = jobObjectToStep;
    }

    /**
     * Returns the map itself, not a copy.
     */
    public Map<String, ExecutionStepMetadata> getJobObjectToStep() {
        return jobObjectToStep;
    }
}
