/*
 * An immutable pair handed to job actions, giving each one its execution id and the listener its
 * progress goes to. It has no logic of its own.
 */
package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.core.progress.ProgressListener;

/**
 * Handed to each job action: the execution it runs for and the listener its progress goes to.
 */
public class JobRunListener {

    private final Long jobExecutionId;
    private final ProgressListener progressListener;

    public JobRunListener(Long jobExecutionId, ProgressListener progressListener) {
        this.jobExecutionId = jobExecutionId;
        this.progressListener = progressListener;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }
}
