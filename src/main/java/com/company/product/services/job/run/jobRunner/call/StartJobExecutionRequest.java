/*
 * A mutable holder of what the job runner needs to start one execution: the execution, an optional
 * deadline, whether the run is scheduled, the schedule id and the starting user. Nothing here
 * checks or requires any field, so each one stays null or false until it is set.
 */
package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

import org.joda.time.DateTime;

/**
 * Inputs for starting one job execution in the job runner. Every setter returns this so calls can
 * be chained.
 */
public class StartJobExecutionRequest {

    private JobExecution jobExecution;

    /**
     * The run is rejected when the deadline has already passed; null means no deadline.
     */
    private DateTime deadline;

    /**
     * False unless set, because a boolean field defaults to false.
     */
    private boolean scheduled;

    /**
     * Boxed, so it stays null when no schedule id is set.
     */
    private Long jobScheduleId;

    /**
     * Null when no user id is set.
     */
    private Long initiatedByUserId;

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public StartJobExecutionRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    public StartJobExecutionRequest setDeadline(DateTime deadline) {
        this.deadline = deadline;
        return this;
    }

    public boolean getScheduled() {
        return scheduled;
    }

    public StartJobExecutionRequest setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
        return this;
    }

    public Long getJobScheduleId() {
        return jobScheduleId;
    }

    public StartJobExecutionRequest setJobScheduleId(Long jobScheduleId) {
        this.jobScheduleId = jobScheduleId;
        return this;
    }

    public Long getInitiatedByUserId() {
        return initiatedByUserId;
    }

    public StartJobExecutionRequest setInitiatedByUserId(Long initiatedByUserId) {
        this.initiatedByUserId = initiatedByUserId;
        return this;
    }
}
