/*
 * Request holder for JobManagement.getJobGroupSummaryStatistic. Lombok builds chained setters, so
 * both fields can be set in one expression.
 */
package com.company.product.api.services.job.jobStatistic.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The jobs of a group whose latest runs and open alarms are counted.
 */
@Data
@Accessors(chain = true)
public class JobStatisticRequest {

    private Long groupId;
    private List<Long> jobIds;
}
