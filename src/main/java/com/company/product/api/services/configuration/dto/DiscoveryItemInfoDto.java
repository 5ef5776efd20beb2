/*
 * Counts per hypervisor type: inventory, backups, replicas and realtime replicas as primitive
 * longs that default to 0, jobs keyed by job type, and a boxed cluster count that may be null.
 */
package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoveryItemInfoDto {

    private ApiConstants.HvType hvType;
    private long inventoryCount;
    private long backupCount;
    private long replicaCount;
    private Map<ApiConstants.JOB_TYPE, Integer> jobCount;
    private long realtimeReplicaCount;
    private Integer clusterCount;
}
