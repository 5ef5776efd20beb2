/*
 * Carries the data needed to record a job's licensing state: the job id, hypervisor type and
 * licensed units used, plus hosts, NAS info and job type depending on which constructor is used.
 * Lombok generates getters and equals/hashCode/toString, and chained setters that return this for
 * every field except the final jobId.
 */
package com.company.product.services.licensing.allocation.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;

import java.util.Collection;
import java.util.Collections;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AddJobStateRequest {
	private final Long jobId;
	private Collection<UsedNasInfo> usedNasInfo;
	private Collection<UsedHostInfo> usedHosts;
	private Collection<LicensedUnitIdentifier> usedItems;
	private CommonConstants.HvType hvType;
	private Job.TYPE jobType;

	/**
	 * This is the only constructor that sets jobType, and it sets usedNasInfo to an empty list
	 * rather than leaving it null.
	 */
	public AddJobStateRequest(Long jobId, Collection<UsedHostInfo> usedHosts, Collection<LicensedUnitIdentifier> usedItems
			, CommonConstants.HvType hvType, Job.TYPE jobType) {
		this(jobId, hvType, usedItems);
		this.usedHosts = usedHosts;
		this.usedNasInfo = Collections.emptyList();
		this.jobType = jobType;
	}

	public AddJobStateRequest(Long jobId, Collection<UsedHostInfo> usedHosts, Collection<UsedNasInfo> usedNasInfo,
							  Collection<LicensedUnitIdentifier> usedItems, CommonConstants.HvType hvType) {
		this(jobId, hvType, usedItems);
		this.usedHosts = usedHosts;
		this.usedNasInfo = usedNasInfo;
	}

	/**
	 * Leaves usedHosts, usedNasInfo and jobType null until a setter assigns them.
	 */
	public AddJobStateRequest(Long jobId, CommonConstants.HvType hvType, Collection<LicensedUnitIdentifier> usedItems) {
		this.jobId = jobId;
		this.hvType = hvType;
		this.usedItems = usedItems;
	}
}
