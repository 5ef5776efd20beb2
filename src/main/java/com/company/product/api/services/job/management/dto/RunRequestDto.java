/*
 * Describes a run-now request: the jobs and source items to run, the subset chosen by RUN_TYPE,
 * the backup kind and full backup mode, the site recovery, recovery time and failover options, and
 * how the run's savepoints are retained.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Runs jobs now: which sources, the kind of backup, and the savepoint retention of the run.
 */
@Data
@Accessors(chain = true)
public class RunRequestDto {

    private Long[] jobIds;
    private String[] sourceVids;
    private RUN_TYPE runType;
    private ApiConstants.BACKUP_TYPE backupType;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private Integer recoveryTimeObjective;
    private ApiConstants.FAILOVER_TYPE failoverType;
    private Long selectedScheduleId;
    /**
     * useSchedulePosition and useLastRunSavepointRetentionSetting are primitives, so they read
     * false when absent. The custom keep count and its type are boxed and may be null.
     */
    private boolean useSchedulePosition;
    private boolean useLastRunSavepointRetentionSetting;
    private Integer customKeepSavepointCount;
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType;

    public enum RUN_TYPE {
        ALL,
        NOT_PROCESSED_ON_LAST_RUN,
        SPECIFIC,
        FAILED,
        STOPPED
    }
}
