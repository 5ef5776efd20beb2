/*
 * Adds replica details to a finished report that also carries data transfer figures.
 */
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

import org.joda.time.DateTime;

/**
 * Final report of a VM replication: the replica, the UUIDs of the replica snapshots made by the
 * run, and when the snapshot was created.
 */
public interface VmReplicationFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    JobObjectInfo getReplicaVm();

    /**
     * Returns an array, since one run may report several snapshot UUIDs.
     */
    String[] getSavepointUuid();

    DateTime getCreatedSnapshotTime();
}
