/*
 * Returned by checkReplicationState and checkReplicationStateJob and passed back into
 * resetReplicationState. Both fields are plain arrays.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The replicas whose state a run would reset, and the jobs they belong to.
 */
@Data
@Accessors(chain = true)
public class CheckReplicationStateResponse {

    private ReplicaStateDto[] replicaStateDtos;
    private Long[] jobIds;
}
