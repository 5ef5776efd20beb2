/*
 * Stand-in for the VmRealtimeReplicationJobStateInfoImpl of the maker's plugin controller library,
 * which no registry serves: the final report of a VMware real-time replication run: the replica,
 * the snapshots the run made on it and when, and how much it copied.
 */
package com.nakivo.nbr.controller.vmware.replication;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;

import org.joda.time.DateTime;

public class VmRealtimeReplicationJobStateInfoImpl implements VmReplicationFinishedJobStateInfo {

	private final JobObjectInfo replicaVm;
	private final String[] savepointUuid;
	private final long totalCopied;
	private final long totalCopiedUncompressed;
	private final Job.JobState state;
	private final DateTime createdSnapshotTime;

	public VmRealtimeReplicationJobStateInfoImpl(JobObjectInfo replicaVm, String[] savepointUuid, long totalCopied,
			long totalCopiedUncompressed, Job.JobState state, DateTime createdSnapshotTime) {
		this.replicaVm = replicaVm;
		this.savepointUuid = savepointUuid;
		this.totalCopied = totalCopied;
		this.totalCopiedUncompressed = totalCopiedUncompressed;
		this.state = state;
		this.createdSnapshotTime = createdSnapshotTime;
	}

	@Override
	public JobObjectInfo getReplicaVm() {
		return replicaVm;
	}

	@Override
	public String[] getSavepointUuid() {
		return savepointUuid;
	}

	@Override
	public DateTime getCreatedSnapshotTime() {
		return createdSnapshotTime;
	}

	@Override
	public long getTotalCopied() {
		return totalCopied;
	}

	@Override
	public long getTotalCopiedUncompressed() {
		return totalCopiedUncompressed;
	}

	@Override
	public Job.JobState getState() {
		return state;
	}
}
