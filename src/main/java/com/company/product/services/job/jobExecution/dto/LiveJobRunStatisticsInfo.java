/*
 * Describes the live data-copy progress of a job run with three flags, the run start time, a final
 * copy report and a list of live reports. Lombok setters return this, so updates can be chained.
 */
package com.company.product.services.job.jobExecution.dto;

import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Accessors(chain = true)
@Getter
@Setter
public class LiveJobRunStatisticsInfo {

    private boolean dataCopyFinished;
    private boolean dataCopyStarting;
    private boolean dataCopyInProgress;

    private DateTime jobStarted;
    private JobDataCopyReport finalJobDataCopyReport;
    private List<JobDataCopyReport> jobLiveDataCopyReports;
}
