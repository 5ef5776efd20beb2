/*
 * A job action that does nothing and serves only as a progress marker in a workflow. Both phases
 * succeed at once and both weights are zero. The value is fixed when the action is created through
 * set and read back with getNewProgress. stop, post and configure do nothing.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.Collection;

/**
 * A workflow marker that sets the job's progress to a fixed value, in hundredths of a percent,
 * when the run reaches it. It does no work and takes no share of the progress itself; the job
 * runner applies the value and weighs the actions after it again.
 */
public class SetJobProgress implements JobAction, SupportsMainRun, SupportsPostRun {

    /**
     * In hundredths of a percent, so 10000 is 100% and 2500 is 25%; the value is not
     * range-checked.
     */
    private final int newProgress;

    /**
     * Only stored and returned; nothing in the action uses it.
     */
    private EventConstants.ACTIVITY activity;

    /**
     * Private, so instances come only from set.
     */
    private SetJobProgress(int newProgress) {
        this.newProgress = newProgress;
    }

    /**
     * For example, set(10000) marks the job as complete.
     */
    public static SetJobProgress set(int newProgress) {
        return new SetJobProgress(newProgress);
    }

    public int getNewProgress() {
        return newProgress;
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // Succeeds at once, since the marker has no work to do.
        return RunJobActionResponse.succeeded();
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Zero in both phases, so adding the marker does not change how the other actions' weights
        // share the progress.
        return 0;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    @Override
    public void setActivityType(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    /**
     * Nothing runs, so there is nothing to stop.
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
    }

    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
    }

    /**
     * Takes no configuration, and anything passed is ignored.
     */
    @Override
    public void configure(Object configuration) {
    }
}
