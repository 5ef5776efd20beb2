/*
 * Wraps the per-day DailyJobsExecutionStatusDto list returned by getJobStatusInLastXDays, with a
 * primitive flag that is false until set.
 */
package com.company.product.api.services.overview.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Job runs per day, and whether any job has run.
 */
@Data
@Accessors(chain = true)
public class JobsStatusStatisticResponse {

    private List<DailyJobsExecutionStatusDto> list;

    private boolean hasJobAlreadyRun;
}
