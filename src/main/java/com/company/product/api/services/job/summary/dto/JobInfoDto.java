/*
 * Carries the full summary of a single job as plain Lombok fields with chained setters: settings,
 * the current-run (cr) and last-run (lr) figures, objects, site recovery steps, storages and
 * transporters. The only logic is getLrData, which converts the KB counter, and the two size
 * incrementers, which let a builder add each object's size in turn. The status field reuses
 * GroupInfoDto.STATUS so jobs and groups share one colour scale. The two backup count maps have
 * the same shape that GroupInfoDto.accountBackupCount and accountBackupHasRootDiskCount add up for
 * a group.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The summary of a job: its settings, its current and last run, its objects, storages and
 * transporters, and the site recovery steps of a site recovery job.
 */
@Data
@Accessors(chain = true)
public class JobInfoDto {

    private Long id;
    private String vid;
    private String name;
    private boolean removed;
    private ApiConstants.HvType hvType;
    private ApiConstants.JOB_TYPE jobType;
    private ApiConstants.TARGET_STORAGE_TYPE targetStorageType;
    private DateTime added;
    private DateTime updated;
    private int vmCount;
    private int vmTemplateCount;
    private int diskCount;
    private int jobSameTypeCount;
    /**
     * In KB, as the parameter of incSourcesSize says; it starts at 0 and grows through
     * incSourcesSize.
     */
    private long sourcesSize;
    private long sourcesAllocatedSize;
    private boolean enabled;
    private boolean licensed;
    private boolean reachedTerminalLimitState;
    /**
     * Boxed Booleans like this, scheduleRetention and runFullOnPreFullFailed can be null, which is
     * distinct from false.
     */
    private Boolean edited;
    private boolean locked;
    private boolean lockedRunningJob;
    private Boolean scheduleRetention;
    private Set<ApiConstants.LOCK_REASON> lockReasons;
    /**
     * GRAY is final, per GroupInfoDto.STATUS.isFinal.
     */
    private GroupInfoDto.STATUS status;
    private ScheduleDto[] schedules;
    private RetentionPolicyDto retentionPolicy;
    private boolean fromBackup;
    /**
     * Current-run state from STATE, which JobShortInfoDto also uses.
     */
    private STATE crState;
    private DateTime crDate;
    /**
     * A boxed Long, unlike crDate, so it can be null.
     */
    private Long crDateRelative;
    private int crVmPlanned;
    private int crVmOk;
    private int crVmFailed;
    private int crVmSkipped;
    private int crVmStopped;
    /**
     * Null when no progress is known; the primitive counters beside it default to 0 instead.
     */
    private Integer crProgress;
    private boolean crAdhoc;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE crSiteRecoveryRunType;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE crRecoveryTimeObjectiveType;
    private Integer crRecoveryTimeObjective;
    private ApiConstants.FAILOVER_TYPE crFailoverType;
    private String crScheduleName;
    private long crTotalProcessedItem;
    private long crTotalNewProcessedItem;
    /**
     * Filled only for site recovery jobs; otherwise it can stay null.
     */
    private List<SiteRecoveryActionExecutionInfo> crActionExecutions;
    private boolean hasLastRun;
    private STATE lrState;
    private DateTime lrDate;
    private DateTime lrFinishDate;
    private Long lrSpeed;
    private Long lrDurationMs;
    /**
     * Kept in KB; getLrData exposes it in bytes.
     */
    private long lrDataKb;
    private int lrVmOk;
    private int lrVmFailed;
    private int lrVmSkipped;
    private int lrVmStopped;
    private boolean lrAdhoc;
    private ApiConstants.SITE_RECOVERY_RUN_TYPE lrSiteRecoveryRunType;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE lrRecoveryTimeObjectiveType;
    private Integer lrRecoveryTimeObjective;
    private ApiConstants.FAILOVER_TYPE lrFailoverType;
    private Integer lrJobPriority;
    private String lrScheduleName;
    private long lrSkippedItems;
    /**
     * A primitive, so 0 is reported when no ratio was set.
     */
    private int lrCompressionRatio;
    private List<SiteRecoveryActionExecutionInfo> lrActionExecutions;
    private int lrActionSucceed;
    private int lrActionFailed;
    private int lrActionSkipped;
    private int lrActionStopped;
    /**
     * Null when there is no average; averageDurationSampleCount says how many durations it covers.
     */
    private Integer averageDurationMs;
    private int averageDurationSampleCount;
    private List<JobObjectInfoDto> objects;
    private List<SiteRecoveryActionInfoDto> actions;
    private Collection<StorageInfoDto> storages;
    private Collection<TransporterInfoDto> transporters;
    /**
     * Unlike GroupInfoDto, this map starts out null. GroupInfoDto's account method skips a null
     * map, so a job without counts adds nothing to its group.
     */
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackupCount;
    private Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackupHasRootDiskCount;
    private ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;
    private String preScriptPath;
    private String postScriptPath;
    private ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode;
    private ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode;
    private ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior;
    private ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior;
    private ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode;
    private ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode;
    private ApiConstants.THIN_DISK_MODE thinDiskMode;
    private ApiConstants.EBS_VOLUME_MODE ebsVolumeMode;
    private ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType;
    private ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private ApiConstants.ENCRYPTION_MODE encryptionMode;
    private ApiConstants.APP_AWARE_MODE applicationAwareMode;
    private boolean powerVmsOn;
    private boolean generateMac;
    private ApiConstants.RECOVERY_TYPE recoveryType;
    private boolean powerSourceVmsOff;
    private boolean sendReports;
    private ApiConstants.TRANSPORTER_MODE transporterMode;
    private ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode;
    private ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode;
    private ApiConstants.VM_VERIFICATION_TYPE vmVerificationType;
    private ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private Boolean runFullOnPreFullFailed;
    private ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private Integer recoveryTimeObjective;
    private ApiConstants.TARGET_LOCATION_TYPE targetLocationType;
    private boolean useBackupEncryption;
    private boolean changedEncryption;
    private Boolean shouldIgnoreEncryptionWarning;

    /**
     * Includes the two waiting states and RUNNING as well as the final run outcomes.
     */
    public enum STATE {
        WAITING_SCHEDULE,
        WAITING_DEMAND,
        RUNNING,
        OK,
        FAILED,
        STOPPED,
        SKIPPED
    }

    /**
     * The data the last run transferred, in bytes.
     */
    public long getLrData() {
        // Multiplies by 1024, so 3 KB gives 3072 bytes; the result is computed on each call and
        // not stored.
        return lrDataKb * 1024;
    }

    /**
     * Adds KB to sourcesSize and returns this for chaining.
     */
    public JobInfoDto incSourcesSize(long sizeKb) {
        sourcesSize += sizeKb;
        return this;
    }

    public JobInfoDto incSourcesAllocatedSize(long sizeKb) {
        sourcesAllocatedSize += sizeKb;
        return this;
    }
}
