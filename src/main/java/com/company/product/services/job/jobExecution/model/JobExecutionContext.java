/*
 * Holder for the runner thread of a running job.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.job.run.jobRunner.thread.JobRunnerThread;

/**
 * The runner thread that holds a job while it runs; one per job and tenant.
 */
public class JobExecutionContext {

    private final JobRunnerThread jobRunner;

    public JobExecutionContext(JobRunnerThread jobRunner) {
        this.jobRunner = jobRunner;
    }

    public JobRunnerThread getJobRunner() {
        return jobRunner;
    }

    /**
     * Reads the name from the wrapped runner on each call; a context built with a null runner
     * throws NullPointerException here.
     */
    public String getJobRunnerName() {
        return jobRunner.getName();
    }
}
