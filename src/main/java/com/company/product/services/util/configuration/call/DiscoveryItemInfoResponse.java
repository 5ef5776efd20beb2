/*
 * Carries the counts for one hypervisor type: inventory items, backups, replicas, realtime
 * replicas, clusters, and jobs per job type. All values are set in the constructor and read only
 * through getters. ConfigurationInfoFacade turns each instance into a DiscoveryItemInfoDto.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;

import java.util.Map;

public class DiscoveryItemInfoResponse {
    private CommonConstants.HvType hvType;
    private long inventoryCount;
    private long backupCount;
    private long replicaCount;
    /**
     * Held by reference: the constructor stores the caller's map and getJobCount returns that same
     * map, so a change made through either side is seen by both.
     */
    private Map<Job.TYPE, Integer> jobCount;
    private long realtimeReplicaCount;
    /**
     * Boxed, unlike the other counts, so it can be null; the facade passes it to the DTO
     * unchanged.
     */
    private Integer clusterCount;

    /**
     * The parameter order differs from the field order, because jobCount comes before
     * replicaCount, so positional callers must follow this signature.
     */
    public DiscoveryItemInfoResponse(CommonConstants.HvType hvType,
                                     long inventoryCount,
                                     long backupCount,
                                     Map<Job.TYPE, Integer> jobCount,
                                     long replicaCount,
                                     long realtimeReplicaCount,
                                     Integer clusterCount) {
        this.hvType = hvType;
        this.inventoryCount = inventoryCount;
        this.backupCount = backupCount;
        this.jobCount = jobCount;
        this.replicaCount = replicaCount;
        this.realtimeReplicaCount = realtimeReplicaCount;
        this.clusterCount = clusterCount;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public long getInventoryCount() {
        return inventoryCount;
    }

    public long getBackupCount() {
        return backupCount;
    }

    public Map<Job.TYPE, Integer> getJobCount() {
        return jobCount;
    }

    public long getReplicaCount() {
        return replicaCount;
    }

    public long getRealtimeReplicaCount() { return realtimeReplicaCount; }

    public Integer getClusterCount() {
        return clusterCount;
    }
}
