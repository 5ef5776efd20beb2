/*
 * Pairs a job id with the RetentionPolicyDto to store for that job. Either may be null when unset.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The savepoint retention of a job.
 */
@Data
@Accessors(chain = true)
public class SaveJobRetentionPolicyDto {

    private Long jobId;
    private RetentionPolicyDto retentionPolicy;
}
