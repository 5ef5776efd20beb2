/*
 * Request holder with a single boxed job id and a chained setter made by Lombok.
 */
package com.company.product.api.services.job.management.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for the replication state of a job.
 */
@Data
@Accessors(chain = true)
public class CollectReplicationStateRequest {

    private Long jobId;
}
