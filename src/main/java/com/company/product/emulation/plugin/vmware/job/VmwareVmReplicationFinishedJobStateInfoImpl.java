/*
 * Holds the outcome of a finished VM replication job: the replica, savepoint ids, two copied
 * totals, the final state with its message, and the snapshot time. The constructor stores them
 * all, no setter exists, and each getter returns its stored value unchanged.
 */
package com.company.product.emulation.plugin.vmware.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;

import org.joda.time.DateTime;

public class VmwareVmReplicationFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {
    private JobObjectInfo replica;
    private String[] savepointUuid;
    private long total;
    private long totalUncompressed;
    private Job.JobState state;
    private String stateMessage;
    private DateTime createdSnapshotTime;

    public VmwareVmReplicationFinishedJobStateInfoImpl(JobObjectInfo replica, String[] savepointUuid, long total, long totalUncompressed, Job.JobState state, String stateMessage, DateTime createdSnapshotTime) {
        this.replica = replica;
        this.savepointUuid = savepointUuid;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.stateMessage = stateMessage;
        this.createdSnapshotTime = createdSnapshotTime;
    }

    /**
     * Backed by the constructor's total argument, just as getTotalCopiedUncompressed is backed by
     * totalUncompressed.
     */
    public long getTotalCopied() {
        return total;
    }

    public long getTotalCopiedUncompressed() {
        return totalUncompressed;
    }

    @Override
    public JobObjectInfo getReplicaVm() {
        return replica;
    }

    @Override
    public String[] getSavepointUuid() {
        // Returns the same array reference given to the constructor, so changes made to that array
        // by the caller or a reader are visible through this getter.
        return this.savepointUuid;
    }

    @Override
    public Job.JobState getState() {
        return state;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public DateTime getCreatedSnapshotTime() {
        return createdSnapshotTime;
    }
}
