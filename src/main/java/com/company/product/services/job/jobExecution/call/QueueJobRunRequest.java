/*
 * Bundles the inputs needed to queue one run of a job: the job, the account it runs for and the
 * account that started it, a deadline, whether it was scheduled, the run, backup, full-backup,
 * site-recovery and failover modes, recovery time objective settings, source identifiers, the
 * schedule id, savepoint retention settings and a resume flag. Every field is final and
 * class-level Lombok getters add no setters, so a request cannot change after construction. The
 * two constructors assign the same fields and differ only in how resume is set.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public class QueueJobRunRequest {

    private final Job job;
    private final BasicAccountInfo account;
    /**
     * Kept apart from account, so the account a run is queued for and the account that initiated
     * it can be different.
     */
    private final BasicAccountInfo initiatedBy;
    private final DateTime deadline;
    private final boolean scheduled;
    private final JobRunTask.RUN_TYPE runType;
    private final String[] sourceVids;
    private final JobRunTask.BACKUP_TYPE backupType;
    private final JobRunTask.FULL_BACKUP_MODE fullBackupMode;
    private final JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private final JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    /**
     * A boxed Integer, unlike the primitive flags, so a caller can pass null here.
     */
    private final Integer recoveryTimeObjective;
    private final JobRunTask.FAILOVER_TYPE failoverType;

    /**
     * The declaration order here differs from the constructor parameter order, where the custom
     * keep count and type come before jobScheduleId.
     */
    private final Long jobScheduleId;
    private final boolean useLastRunSavepointRetentionSetting;
    private final Integer customKeepSavepointCount;
    private final JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

    /**
     * Set only by the constructors: the first always stores false, the second stores whatever the
     * caller passes.
     */
    private final boolean resume;

    /**
     * Arguments are positional and several share a type: account and initiatedBy are both
     * BasicAccountInfo, recoveryTimeObjective and customKeepSavepointCount are both Integer.
     * Swapping either pair still compiles, so callers must follow this parameter order exactly.
     */
    public QueueJobRunRequest(Job job,
                              BasicAccountInfo account,
                              BasicAccountInfo initiatedBy,
                              @N DateTime deadline,
                              boolean scheduled,
                              JobRunTask.RUN_TYPE runType,
                              @N String[] sourceVids,
                              JobRunTask.BACKUP_TYPE backupType,
                              JobRunTask.FULL_BACKUP_MODE fullBackupMode,
                              JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType,
                              JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType,
                              Integer recoveryTimeObjective,
                              JobRunTask.FAILOVER_TYPE failoverType,
                              Integer customKeepSavepointCount,
                              JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
                              Long jobScheduleId,
                              boolean useLastRunSavepointRetentionSetting) {
        this.job = job;
        this.account = account;
        this.initiatedBy = initiatedBy;
        this.deadline = deadline;
        this.scheduled = scheduled;
        this.runType = runType;
        this.sourceVids = sourceVids;
        this.backupType = backupType;
        this.fullBackupMode = fullBackupMode;
        this.siteRecoveryRunType = siteRecoveryRunType;
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        this.recoveryTimeObjective = recoveryTimeObjective;
        this.failoverType = failoverType;
        this.customKeepSavepointCount = customKeepSavepointCount;
        this.customKeepSavepointType = customKeepSavepointType;
        this.jobScheduleId = jobScheduleId;
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        // Always false here; a caller that needs resume set must use the eighteen-argument
        // constructor below.
        this.resume = false;
    }

    /**
     * Repeats the assignments above and adds resume as the last argument. A field added to the
     * class must be assigned in both constructors, because Java rejects a constructor that leaves
     * a final field unassigned.
     */
    public QueueJobRunRequest(Job job,
                              BasicAccountInfo account,
                              BasicAccountInfo initiatedBy,
                              @N DateTime deadline,
                              boolean scheduled,
                              JobRunTask.RUN_TYPE runType,
                              @N String[] sourceVids,
                              JobRunTask.BACKUP_TYPE backupType,
                              JobRunTask.FULL_BACKUP_MODE fullBackupMode,
                              JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType,
                              JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType,
                              Integer recoveryTimeObjective,
                              JobRunTask.FAILOVER_TYPE failoverType,
                              Integer customKeepSavepointCount,
                              JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
                              Long jobScheduleId,
                              boolean useLastRunSavepointRetentionSetting,
                              boolean resume) {
        this.job = job;
        this.account = account;
        this.initiatedBy = initiatedBy;
        this.deadline = deadline;
        this.scheduled = scheduled;
        this.runType = runType;
        this.sourceVids = sourceVids;
        this.backupType = backupType;
        this.fullBackupMode = fullBackupMode;
        this.siteRecoveryRunType = siteRecoveryRunType;
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        this.recoveryTimeObjective = recoveryTimeObjective;
        this.failoverType = failoverType;
        this.customKeepSavepointCount = customKeepSavepointCount;
        this.customKeepSavepointType = customKeepSavepointType;
        this.jobScheduleId = jobScheduleId;
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        this.resume = resume;
    }
}
