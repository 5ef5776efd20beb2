/*
 * Pairs a source with its replica target. replicateState is primitive, so an unset flag reads
 * false rather than null.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A replica of a source and whether it is in the replicate state.
 */
@Data
@Accessors(chain = true)
public class ReplicaStateDto {

    private String sourceVid;
    private String targetVid;
    private boolean replicateState;
}
