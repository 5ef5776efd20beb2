/*
 * Pairs a job id with its priority. Both are boxed, so either may be null if unset.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The priority of a job.
 */
@Data
@Accessors(chain = true)
public class SaveJobPriorityDto {

    private Long jobId;
    private Integer jobPriority;
}
