/*
 * Declares how a job type's workflow is built. getJobActions turns a run context into a
 * GetJobActionsResponse. postMessage lets a running job receive messages, and does nothing unless
 * a strategy overrides it.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;

/**
 * Builds the workflow of a job type on a hypervisor type: the actions of its main run and of its
 * post run. Strategies register themselves with the JobRunnerService.
 */
public interface JobRunStrategy {

    GetJobActionsResponse getJobActions(JobRunContext context);

    /**
     * A message posted to a running job of this strategy; it is also passed to the running action.
     */
    default void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
    }
}
