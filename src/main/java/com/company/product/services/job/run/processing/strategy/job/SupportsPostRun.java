/*
 * Mirrors the main-run contract for the post run: one call that does the action's post-run work,
 * and a weight that an action may size from the job's run context.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

/**
 * A job action that takes part in the post run of a job, which runs whatever the outcome of the
 * main run.
 */
public interface SupportsPostRun {

    RunJobActionResponse postRun(RunJobActionRequest request);

    /**
     * The share of the job's progress this action takes in the post run; one unit by default.
     */
    default int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
