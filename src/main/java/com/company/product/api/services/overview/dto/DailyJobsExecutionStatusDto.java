/*
 * Counts the runs of one date by outcome, in primitive longs that start at 0.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Job runs of one day by their outcome.
 */
@Data
@Accessors(chain = true)
public class DailyJobsExecutionStatusDto {

    private DateTime date;

    private long runningCount;

    private long stopCount;

    private long successCount;

    private long failCount;

    private long skippedCount;

    /**
     * totalJob is an int, unlike the long outcome counts, so copying a count into it needs a cast.
     */
    private int totalJob;
}
