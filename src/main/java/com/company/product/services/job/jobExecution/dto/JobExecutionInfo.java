/*
 * Holds one job execution statistics entry: a date, a state, the number of available jobs, and
 * counters for total, running, stopped, failed, successful and skipped executions, plus a job and
 * a start time. Each field has its own Lombok getter and setter.
 */
package com.company.product.services.job.jobExecution.dto;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

public class JobExecutionInfo {

    /**
     * Static, so a single value is shared by every entry rather than stored per instance.
     */
    public static long ROOT_GROUP = -1L;
    @Getter
    @Setter
    private DateTime date;
    @Getter
    @Setter
    private JobExecution.STATE state;
    @Getter
    @Setter
    private int totalAvailableJob;
    @Getter
    @Setter
    private long count;
    @Getter
    @Setter
    private long runningCount;
    @Getter
    @Setter
    private long stopCount;
    @Getter
    @Setter
    private long failCount;
    @Getter
    @Setter
    private long successCount;
    @Getter
    @Setter
    private long skippedCount;

    @Getter
    @Setter
    private Job job;

    @Getter
    @Setter
    private DateTime started;
}
