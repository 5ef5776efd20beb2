/*
 * Chained request carrying the closing duration and speed of a run.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The final figures of a finished run: its duration in milliseconds and its average speed in
 * bytes per second.
 */
@Data
@Accessors(chain = true)
public class UpdateSummaryStatisticsRequest {
    private JobExecution jobExecution;
    /**
     * Primitive longs, so an unset duration or speed is 0, never null.
     */
    private long duration;
    private long speed;
}
