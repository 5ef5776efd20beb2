/*
 * Result holder of getJobGroupSummaryStatistic. The outcome counts are long, while totalJob and
 * issueAlarmCount are int; all are primitives that stay zero when unset.
 */
package com.company.product.api.services.job.jobStatistic.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * How the latest runs of the jobs of a group ended, and how many alarms of the jobs are open.
 */
@Data
@Accessors(chain = true)
public class JobStatisticResponse {

    private int totalJob;
    private long runningCount;
    private long failCount;
    private long stopCount;
    private long successCount;
    private long skippedCount;
    private int issueAlarmCount;
}
