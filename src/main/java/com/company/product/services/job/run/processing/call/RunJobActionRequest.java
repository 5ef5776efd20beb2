/*
 * Holds the inputs for one job action run, as a mutable bean built through chained setters.
 * Nothing is checked, and each value stays null until its setter is called.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

import java.util.Map;

/**
 * What a job action runs with: the run context, the listener for its progress, and the job object
 * strategies keyed by job type and hypervisor type. Every setter returns this.
 */
public class RunJobActionRequest {

    private JobRunContext context;
    private JobRunListener jobRunListener;
    /**
     * Holds the map passed in, not a copy, so changes the caller makes to that map later show
     * through here.
     */
    private Map<String, JobObjectRunStrategy> jobObjectStrategyMap;

    public JobRunContext getContext() {
        return context;
    }

    /**
     * Chained use: new
     * RunJobActionRequest().setContext(c).setJobRunListener(l).setJobObjectStrategyMap(m).
     */
    public RunJobActionRequest setContext(JobRunContext context) {
        this.context = context;
        return this;
    }

    public JobRunListener getJobRunListener() {
        return jobRunListener;
    }

    public RunJobActionRequest setJobRunListener(JobRunListener jobRunListener) {
        this.jobRunListener = jobRunListener;
        return this;
    }

    public Map<String, JobObjectRunStrategy> getJobObjectStrategyMap() {
        return jobObjectStrategyMap;
    }

    public RunJobActionRequest setJobObjectStrategyMap(Map<String, JobObjectRunStrategy> jobObjectStrategyMap) {
        this.jobObjectStrategyMap = jobObjectStrategyMap;
        return this;
    }
}
