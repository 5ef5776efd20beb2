/*
 * Describes one object of a job: its state, progress, speed, data and durations in the current
 * (cr) and last (lr) runs, why it is waiting, and its source, target, power, verification and boot
 * state. It is a plain Lombok bean with chained setters and no logic; boxed fields can be null
 * when there is no value, while primitives default to 0 or false.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The state of a job object in the current and the last run of its job, and its source and
 * target.
 */
@Data
@Accessors(chain = true)
public class JobObjectInfoDto {

    private Long id;
    private String vid;
    private ApiConstants.JOB_OBJECT_STATE crState;
    private Integer crProgress;
    private long crProcessedItem;
    private long crNewProcessedItem;
    /**
     * An array, because an object can show more than one transporter mode in a run; the array is
     * stored as given.
     */
    private ApiConstants.TRANSPORTER_MODE[] crTransporterModes;
    private Long crSpeed;
    private Long crDataTransferredUncompressed;
    private Long crDuration;
    private Long crTotalDuration;
    private Long crBandwidthLimit;
    private String crActionName;
    /**
     * A primitive, so it reads 0 when not set, unlike the boxed current-run figures.
     */
    private int crRpoValue;
    private boolean includedInJobRun;
    /**
     * waitingReason, waitingForVid, waitingFor and remainWaitingTime together tell what the object
     * waits on and for how long.
     */
    private ApiConstants.JOB_OBJECT_WAITING_REASON waitingReason;
    private String waitingForVid;
    private String waitingFor;
    private long remainWaitingTime;
    private ApiConstants.JOB_EXECUTION_STEP_STATE jobExecutionStepState;
    private ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE rpoType;
    private String lrStepVid;
    private ApiConstants.JOB_OBJECT_STATE lrState;
    private Long lrSpeed;
    private Long lrDataTransferredUncompressed;
    private Long lrDuration;
    private Long lrTotalDuration;
    private Long lrBandwidthLimit;
    private ApiConstants.BACKUP_TYPE lrBackupType;
    private ApiConstants.TRANSPORTER_MODE[] lrTransporterModes;
    /**
     * Boxed, so null is distinct from zero skipped items.
     */
    private Integer lrSkippedItems;
    private boolean lastFullFailed;
    private String sourceVid;
    private String sourceName;
    private String sourceType;
    private String sourceSubType;
    private ApiConstants.JOB_OBJECT_POWER_STATE sourcePowerState;
    private String targetVid;
    private String targetName;
    private String targetSubType;
    private ApiConstants.JOB_OBJECT_POWER_STATE targetPowerState;
    private ApiConstants.VM_VERIFICATION_STATE verificationState;
    private String screenshotName;
    private String screenshotPath;
    private ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE flashBootState;
    private boolean hasCompletedSavepoint;
    private ApiConstants.BACKUP_METHOD_MODE backupMethodMode;
}
