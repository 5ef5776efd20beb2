/*
 * Declares the contract for a job action used in a job's main run: the run call itself, and a
 * progress weight that an action may size from the job's run context.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

/**
 * A job action that takes part in the main run of a job.
 */
public interface SupportsMainRun {

    /**
     * Carries out the action's part of the main run for one request and answers with a response.
     */
    RunJobActionResponse run(RunJobActionRequest request);

    /**
     * The share of the job's progress this action takes in the main run; one unit by default.
     */
    default int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
