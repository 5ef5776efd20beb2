/*
 * Chained request describing one finished run, passed to the job statistics service.
 */
package com.company.product.services.job.jobStatistics.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A finished run, for the job's statistics: its times (in the job's time zone), how its steps
 * ended, the data it moved and the course of its data copy.
 */
@Data
@Accessors(chain = true)
public class AddJobRunInfoRequest {
    private Job job;
    private DateTime started;
    private DateTime finished;
    /**
     * Primitive fields default to false or 0 when unset, while the boxed counts may be null.
     */
    private boolean scheduledRun;
    /**
     * How many steps ended in each state; it holds every state.
     */
    private Map<JobExecutionStep.STATE, Integer> stepStates;
    private Integer plannedCount;
    private long speed;
    private long duration;
    private Long dataTransferred;
    private Long dataTransferredUncompressed;
    /**
     * JobDataCopyReport here is the type from the job runner's reporting package, not the
     * persisted entity of the same name in the statistics model.
     */
    private List<JobDataCopyReport> liveData;
}
