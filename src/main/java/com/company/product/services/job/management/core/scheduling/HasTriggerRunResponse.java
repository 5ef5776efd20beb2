/*
 * Immutable pair of a job-validity flag and a trigger run type, with getters generated by Lombok.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.services.util.schedule.ScheduleConstants;

import lombok.Getter;

@Getter
public class HasTriggerRunResponse {
	private final boolean validJob;
	private final ScheduleConstants.TriggerRunType triggerRunType;

	public HasTriggerRunResponse(boolean validJob, ScheduleConstants.TriggerRunType triggerRunType) {
		this.validJob = validJob;
		this.triggerRunType = triggerRunType;
	}

}
