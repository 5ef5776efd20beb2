/*
 * Contract through which each hypervisor supplies the ordered logical steps of a job run for one
 * target item.
 */
package com.company.product.services.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * What each hypervisor says about the steps that a job run goes through for one object: the
 * logical steps shown while a job of the given type processes an item of the given type, in the
 * order they run. Null or empty when the run shows none.
 */
public interface JobExecutionStepIntegration {

    /**
     * Callers must treat a null result like an empty one; the default implementation returns an
     * empty list.
     */
    List<LogicalStep.STEP> getLogicalSteps(Job.TYPE jobType, HasTypeId target);
}
