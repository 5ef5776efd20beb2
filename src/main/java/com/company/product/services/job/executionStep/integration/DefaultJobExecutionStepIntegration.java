/*
 * Fallback integration that reports no logical steps for any job type or target.
 */
package com.company.product.services.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The integration of the jobs that belong to no hypervisor (site recovery plans and the like):
 * their runs show no logical steps.
 */
@Service
public class DefaultJobExecutionStepIntegration implements JobExecutionStepIntegration {

    /**
     * Ignores both arguments and returns the shared immutable empty list, so callers iterate
     * nothing; adding to the result throws UnsupportedOperationException.
     */
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId target) {
        return Collections.emptyList();
    }
}
