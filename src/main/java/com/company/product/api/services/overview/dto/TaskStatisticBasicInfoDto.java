/*
 * Two int counts returned by getTransporterTasksStatistic, each 0 until set, with chained setters.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Running and waiting transporter tasks.
 */
@Data
@Accessors(chain = true)
public class TaskStatisticBasicInfoDto {

    private int runningTasks;

    private int waitingTasks;
}
