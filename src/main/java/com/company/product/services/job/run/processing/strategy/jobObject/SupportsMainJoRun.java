/*
 * Contract for actions that take part in the main job-object run: run maps a request to a
 * response, and the defaults give a constant weight and no start or finish logical step unless an
 * implementation overrides them.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

public interface SupportsMainJoRun {
    RunJobObjectActionResponse run(RunJobObjectActionRequest request);

    default int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return CommonConstants.DEFAULT_JO_ACTION_MAIN_RUN_WEIGHT;
    }

    /**
     * The default ignores both the run counter and the job type.
     */
    default LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return null;
    }

    default LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return null;
    }
}
