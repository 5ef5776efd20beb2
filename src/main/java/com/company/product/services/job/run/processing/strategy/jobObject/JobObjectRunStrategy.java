/*
 * Describes how a strategy answers for one job object: given an action type, the source object and
 * the job's run context, it returns that object's actions. The default hooks let a strategy react
 * to skipped steps, choose whether a WAITING answer leads to another run, and say whether data
 * copy figures are kept. A strategy that overrides none of them does nothing on skips, never
 * re-runs waiting objects, and always has its data copy figures saved.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;

/**
 * Builds the workflow of each job object of a job type on a hypervisor type. Strategies register
 * themselves with the JobRunnerService.
 */
public interface JobObjectRunStrategy {

    /**
     * What the workflow is built for.
     */
    enum ACTION_TYPE {
        /**
         * The only action type, so every call to getJobObjectActions asks for the run workflow.
         */
        RUN
    }

    /**
     * The result of a job or job object action.
     */
    enum ACTION_RESULT {
        OK,
        SKIPPED,
        /**
         * The object needs no run at all; it ends skipped, whatever failed before.
         */
        SKIP_RUN,
        FAILED,
        /**
         * A failure that is never retried.
         */
        FAILED_CRITICALLY,
        STOPPED,
        /**
         * The action waits for something; the strategy decides whether the object runs again.
         */
        WAITING
    }

    GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context);

    /**
     * Called for a job object whose step is skipped or failed without being run.
     */
    default void onProcessingSkipped(JobRunContext jobRunContext, String jobObjectVid, SourceObjectInfo srcInfo,
                                     JobExecutionStep.STATE newStepState) {
    }

    /**
     * Whether a job object whose action answered WAITING is run again.
     */
    default Boolean shouldRetryOnWaitingResponse(JobObjectRunContext jobObjectRunContext) {
        return false;
    }

    /**
     * Whether the workflow copies data, so that data copy figures are saved for its steps.
     */
    default boolean hasDataCopy() {
        return true;
    }
}
