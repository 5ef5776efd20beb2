/*
 * Request holder for mergeJob, with the same source and target id pair as CanMergeJobRequest.
 */
package com.company.product.api.services.job.management.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Merges the source job into the target job.
 */
@Data
@Accessors(chain = true)
public class MergeJobRequest {

    private Long sourceJobId;
    private Long targetJobId;
}
