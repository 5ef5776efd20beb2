/*
 * Defines what every job object action offers the runner besides its run parts. That is an
 * activity type for its events, message posting, configuration from its strategy, stopping, and a
 * stop listener refreshed before each run.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

/**
 * An action of a job object's workflow. It also implements SupportsMainJoRun, SupportsCleanupJoRun
 * or SupportsPostJoRun, which say in which part of the run it takes part.
 */
public interface JobObjectAction {

    /**
     * AbstractJobObjectRunStrategy.create sets this right after fetching the action, before the
     * caller gets it.
     */
    void setActivityType(EventConstants.ACTIVITY activity);

    EventConstants.ACTIVITY getActivityType();

    /**
     * A message posted to the running job.
     */
    void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message);

    /**
     * Settings given by the strategy that creates the action.
     */
    void configure(Object configuration);

    /**
     * Stops the running action.
     */
    void stop();

    /**
     * Tells the action whether its job object was stopped; set before each run.
     */
    void setStopListener(StopListener stopListener);
}
