/*
 * Plain value holder with Lombok getters and an all-arguments constructor; it has no setters, so
 * its fields are fixed once it is built.
 */
package com.company.product.services.job.management.core.events.dto;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a skipped scheduled run would have needed; the activity of the skipped run is built from it.
 */
@AllArgsConstructor
@Getter
public class SkippedJobRunEventInfo {
    private BasicAccountInfo accountInfo;
    private JobRunTask.RUN_TYPE runType;
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    private Long jobScheduleId;
}
