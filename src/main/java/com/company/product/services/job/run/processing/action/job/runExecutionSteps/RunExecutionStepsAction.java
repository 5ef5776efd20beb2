package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

/**
 * The job action that runs the workflow of every job object of the job, in the main run and in
 * the post run.
 */
public interface RunExecutionStepsAction extends JobAction, SupportsMainRun, SupportsPostRun {
}
