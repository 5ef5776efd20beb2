/*
 * Two callbacks for one execution step: one takes each new state, and one takes the logical steps
 * and returns a boolean so the caller knows whether they were recorded.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

import java.util.List;

/**
 * Receives the state changes that a job object action reports for its execution step.
 */
public interface StepStateListener {

    /**
     * Returns nothing, so the caller cannot tell whether the new state was stored.
     */
    void reportJobObjectState(JobExecutionStep.STATE state);

    /**
     * Returns whether the logical steps were recorded.
     */
    boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo);
}
