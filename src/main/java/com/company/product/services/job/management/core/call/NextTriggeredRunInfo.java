/*
 * Pairs a job with its schedule properties for its next triggered run. Both are set only through
 * the generated constructor.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class NextTriggeredRunInfo {
	private Job job;
	private JobScheduleProperties jobScheduleProperties;
}
