/*
 * Adds a post-run step to a job object action. postRun does the work, and its progress weight is
 * DEFAULT_JO_ACTION_POST_RUN_WEIGHT unless an action sizes it from the job object's run context.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * An action that takes part in the post run of a job object, which runs once the main run and its
 * retries are over.
 */
public interface SupportsPostJoRun {

    RunJobObjectActionResponse postRun(RunJobObjectActionRequest request);

    default int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.DEFAULT_JO_ACTION_POST_RUN_WEIGHT;
    }
}
