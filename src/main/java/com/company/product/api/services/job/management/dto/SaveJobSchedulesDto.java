/*
 * Carries a job's schedule array with an optional retention policy. scheduleRetention and
 * prioritySchedule are primitives and read false unless set, while retentionPolicy may be null.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The schedules of a job and the retention that goes with them.
 */
@Data
@Accessors(chain = true)
public class SaveJobSchedulesDto {

    private Long jobId;
    private ScheduleDto[] schedules;
    private boolean scheduleRetention;
    private boolean prioritySchedule;
    private RetentionPolicyDto retentionPolicy;
}
