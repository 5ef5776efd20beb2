/*
 * Both ids are boxed Long, so either may be null. MergeJobRequest uses the same two fields.
 */
package com.company.product.api.services.job.management.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks whether the source job can be merged into the target job.
 */
@Data
@Accessors(chain = true)
public class CanMergeJobRequest {

    private Long sourceJobId;
    private Long targetJobId;
}
