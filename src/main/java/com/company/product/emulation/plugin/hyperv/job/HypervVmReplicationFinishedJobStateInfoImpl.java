/*
 * Holds the final outcome reported for a finished VM replication job: the replica VM, the
 * savepoint identifiers, the copied and uncompressed totals, the end state with its message and
 * the created snapshot time. The constructor sets every field once, with no checks, and each
 * getter only reads one back, so nulls pass through unchanged.
 */
package com.company.product.emulation.plugin.hyperv.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;

import org.joda.time.DateTime;

public class HypervVmReplicationFinishedJobStateInfoImpl implements VmReplicationFinishedJobStateInfo
{

    private JobObjectInfo replica;
    /**
     * The caller's array is stored as given, and getSavepointUuid returns this same array, so
     * later changes to it show through this object.
     */
    private String[] savepointUuid;
    private long total;
    private long totalUncompressed;
    private com.company.product.api.plugin.features.job.model.Job.JobState state;
    private String stateMessage;
    private DateTime createdSnapshotTime;
    
    public HypervVmReplicationFinishedJobStateInfoImpl(JobObjectInfo replica, String[] savepointUuid, long total, long totalUncompressed,
            com.company.product.api.plugin.features.job.model.Job.JobState state, String stateMessage, DateTime createdSnapshotTime) {
        this.replica = replica;
        this.savepointUuid = savepointUuid;
        this.total = total;
        this.totalUncompressed = totalUncompressed;
        this.state = state;
        this.stateMessage = stateMessage;
        this.createdSnapshotTime = createdSnapshotTime;
    }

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
        return savepointUuid;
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
