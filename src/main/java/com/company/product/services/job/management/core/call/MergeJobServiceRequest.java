/*
 * An immutable pair of job ids, given to Lombok's constructor source first, then target.
 */
package com.company.product.services.job.management.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Merges the source job into the target job.
 */
@AllArgsConstructor
@Getter
public class MergeJobServiceRequest {
    private final long sourceJobId;
    private final long targetJobId;
}
