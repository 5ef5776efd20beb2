package com.company.product.services.util.configuration.integration;

/**
 * Summary counts of stored configuration; implementers may leave the realtime and cluster counts
 * unimplemented.
 */
public interface ConfigurationInfoIntegration {
    /**
     * Check if configuration exists
     * @return true if is at least one configuration exists
     */
    boolean isConfigured();

    /**
     * Get Backup count
     * @return backup count
     */
    long getBackupCount();

    /**
     * Get discovery cache elements count
     * @return items count
     */
    long getDiscoveryItemCount();

    /**
     * Get Replication Configuration count
     * @return configuration count
     */
    long getReplicaCount();

    /**
     * Get Realtime Replication Configuration count
     * @return realtime configuration count
     */
    default long getRealtimeReplicaCount() {
        // Implementations without realtime replication need not override this, so zero is
        // reported.
        return 0;
    }

    /**
     * Get Cloud Cluster count
     * @return cluster count
     */
    default Integer getClusterCount() {
        // Boxed Integer, unlike the long counts above; the default returns zero.
        return 0;
    }
}
