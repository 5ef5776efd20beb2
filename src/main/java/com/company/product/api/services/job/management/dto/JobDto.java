/*
 * Carries one job as returned by getJob, getJobs and getJobForEditing and as taken by
 * checkReplicationStateJob. Lombok gives it chained setters and an equals over every field.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A job with its schedules, options, objects, containers and site recovery actions.
 */
@Data
@Accessors(chain = true)
public class JobDto {

    private Long id;
    private String name;
    private ApiConstants.HvType hvType;
    private ApiConstants.JOB_TYPE type;
    private ScheduleDto[] schedules;
    private JobOptionsDto options;
    private Long groupId;
    private Long[] bandwidthThrottlingRuleIds;
    private String originalLocations;
    private boolean scheduleRetention;
    private boolean prioritySchedule;
    private JobObjectDto[] objects;
    private JobContainerDto[] containers;
    private SiteRecoveryActionDto[] actions;
    private ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType;
    private PolicyRuleGroupDto policyRuleGroup;
    /**
     * Holds the same kind of uuid string that the exclusive lock calls of JobManagement take.
     */
    private String lockUuid;
    private boolean violatesLicense;
    /**
     * Matches the isEditRunningJob argument of refreshExclusiveLock.
     */
    private boolean editRunningJob;
    private Long currentJobExecutionId;
    private String mergeJobSlot;
}
