/*
 * Holds the inputs for one job object action run. The job run context isn't stored separately; it
 * is read through the job object's context.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;

/**
 * What a job object action runs with: the job object's run context and the listener for its
 * progress, state and data copy. Every setter returns this.
 */
public class RunJobObjectActionRequest {

    private JobObjectRunContext context;
    private JobObjectRunListener jobObjectRunListener;

    public JobObjectRunContext getContext() {
        return context;
    }

    /**
     * Must be called before getParentContext, which reads through this context.
     */
    public RunJobObjectActionRequest setContext(JobObjectRunContext context) {
        this.context = context;
        return this;
    }

    /**
     * The context of the whole job run.
     */
    public JobRunContext getParentContext() {
        // Throws NullPointerException when no context is set. The parent is looked up on each
        // call, not cached.
        return context.getParentContext();
    }

    public JobObjectRunListener getJobObjectRunListener() {
        return jobObjectRunListener;
    }

    public RunJobObjectActionRequest setJobObjectRunListener(JobObjectRunListener jobObjectRunListener) {
        this.jobObjectRunListener = jobObjectRunListener;
        return this;
    }
}
