/*
 * Declares what a workflow action must support. It holds the activity under which it reports
 * events and takes settings from the strategy that creates it. While it runs, it can be stopped as
 * a whole or per source vid, and it can be sent job messages.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Collection;

/**
 * An action of a job's workflow. It also implements SupportsMainRun, SupportsPostRun or both, which
 * say in which part of the run it takes part.
 */
public interface JobAction {

    /**
     * AbstractJobRunStrategy.create calls this right after fetching the bean, before it returns
     * the action to the strategy.
     */
    void setActivityType(EventConstants.ACTIVITY activity);

    EventConstants.ACTIVITY getActivityType();

    /**
     * Stops the running action: all of it, or the work of the given source vids.
     */
    void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids);

    /**
     * A message posted to the running job.
     */
    void post(JobRunContext context, CommonConstants.JOB_MESSAGE message);

    /**
     * Settings given by the strategy that creates the action.
     */
    void configure(Object configuration);
}
