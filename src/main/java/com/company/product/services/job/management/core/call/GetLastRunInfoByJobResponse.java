/*
 * Describes a job's last run: which schedule ran it and how savepoint retention was set, with
 * chained Lombok setters.
 */
package com.company.product.services.job.management.core.call;

import static lombok.AccessLevel.PRIVATE;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Setter
@Getter
@FieldDefaults(level = PRIVATE)
@Accessors(chain = true)
public class GetLastRunInfoByJobResponse {
	private Long lastRunScheduleId;
	private boolean lastRunUseJobRetentionSetting;
	/**
	 * Boxed, so it can be null, unlike the primitive flag above it.
	 */
	private Integer lastRunCustomKeepSavepointCount;
	private JobScheduleConstants.CustomKeepSavepointType lastRunCustomKeepSavepointType;
}
