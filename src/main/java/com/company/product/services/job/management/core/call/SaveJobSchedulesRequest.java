/*
 * Bundles a job with the schedules to save for it and the retention settings that go with them.
 * All values are set once in the constructor, and only getters are exposed.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.job.management.core.model.Job;

public class SaveJobSchedulesRequest {
	private Job job;
	/**
	 * The array is kept as passed, not copied, so changes the caller makes after construction show
	 * through getSchedules.
	 */
	private ScheduleDto[] schedules;
	private boolean scheduleRetention, prioritySchedule;
	private RetentionPolicyDto retentionPolicy;

	public SaveJobSchedulesRequest(Job job, ScheduleDto[] schedules, boolean scheduleRetention, boolean prioritySchedule, RetentionPolicyDto retentionPolicy) {
		this.job = job;
		this.schedules = schedules;
		this.scheduleRetention = scheduleRetention;
		this.prioritySchedule = prioritySchedule;
		this.retentionPolicy = retentionPolicy;
	}

	public Job getJob() {
		return job;
	}

	public ScheduleDto[] getSchedules() {
		return schedules;
	}

	public boolean isScheduleRetention() {
		return scheduleRetention;
	}

	public boolean isPrioritySchedule() {
		return prioritySchedule;
	}

	public RetentionPolicyDto getRetentionPolicy() {
		return retentionPolicy;
	}
}
