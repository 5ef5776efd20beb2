/*
 * A mutable result with chained setters, filled by the removal and merge checks and read through
 * canRemove. Its fields start as null and false, so a bare new instance also reports that the job
 * can be removed. empty() sets that same state explicitly, using immutable empty lists, so callers
 * must set new lists rather than add to these.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

/**
 * Answer to whether a job can be removed (or merged). The jobs and VID lists name what blocks removal,
 * and allAreBlocking blocks it outright.
 */
public class CanRemoveJobResponse {
	private List<Job> blockingJobs;
	private List<String> blockingVidList;
	private boolean allAreBlocking;

	/**
	 * All flags and lists are clear, so canRemove() on this instance returns true.
	 */
	public static CanRemoveJobResponse empty(){
		return new CanRemoveJobResponse()
				.setAllAreBlocking(false)
				.setBlockingJobs(Collections.emptyList())
				.setBlockingVidList(Collections.emptyList());
	}

	/**
	 * A null list counts as empty. allAreBlocking set to true blocks removal even when both lists
	 * are empty.
	 */
	public boolean canRemove() {
		// For example, allAreBlocking false, no blocking jobs and one blocking VID give false; all
		// three clear give true.
		return
				!allAreBlocking
						&& (blockingJobs == null || blockingJobs.isEmpty())
						&& (blockingVidList == null || blockingVidList.isEmpty())
				;
	}

	public List<Job> getBlockingJobs() {
		return blockingJobs;
	}

	public CanRemoveJobResponse setBlockingJobs(List<Job> blockingJobs) {
		this.blockingJobs = blockingJobs;
		return this;
	}

	public List<String> getBlockingVidList() {
		return blockingVidList;
	}

	public CanRemoveJobResponse setBlockingVidList(List<String> blockingVidList) {
		this.blockingVidList = blockingVidList;
		return this;
	}

	public boolean isAllAreBlocking() {
		return allAreBlocking;
	}

	public CanRemoveJobResponse setAllAreBlocking(boolean allAreBlocking) {
		this.allAreBlocking = allAreBlocking;
		return this;
	}
}
