/*
 * Takes both the snapshot's identifier and its name in one call, and a lambda can implement it.
 */
package com.company.product.api.plugin.features.job.model.listeners;

/**
 * Receives the storage snapshot a plugin took for the job.
 */
@FunctionalInterface
public interface JobStorageSnapshotListener {

    void reportSnapshot(String snapshotId, String snapshotName);
}
