/*
 * Holds the data copy reports of a job or group: primitive flags for starting, in progress,
 * finished and daily mode, and two lists of ObservationDto series. It also holds the server time,
 * the job start time, the job type and a nullable fromBackup.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The data a job or group copied and its speed over the recent runs or the running one.
 */
@Data
@Accessors(chain = true)
public class DataCopyReportDto {

    private String vid;
    private boolean dataCopyStarting;
    private boolean dataCopyInProgress;
    private boolean dataCopyFinished;
    private boolean dailyMode;
    private List<ObservationDto> transferredDataReports;
    private List<ObservationDto> averageSpeedReports;
    private DateTime serverTime;
    private DateTime jobStartTime;
    private ApiConstants.JOB_TYPE jobType;
    private Boolean fromBackup;
}
