/*
 * Carries the parameters of one job-runner request as a mutable bean: the job, whether it is a run
 * or a shutdown request, a deadline, two account records, which sources to process, and backup,
 * site-recovery and savepoint-retention options. Each setter stores its argument unchanged and
 * returns the same instance, so callers build a task by chaining setters. Nothing is validated or
 * defaulted beyond Java's field defaults. The nested enums give the value sets for these fields
 * and for the stop requests handled by job actions.
 */
package com.company.product.services.job.run.jobRunner.thread.tasks;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import org.joda.time.DateTime;

@SuppressWarnings({"unused", "WeakerAccess"})
public class JobRunTask {
    // Every reference field starts null and stays null until its setter is called, so code reading
    // a task must allow for options that were never set.
    private Job job;
    private TYPE type;
    // Stored as given; nothing here checks that it lies in the future or is set at all.
    private DateTime deadline;
    // Primitive, so it is false when never set; the same holds for
    // useLastRunSavepointRetentionSetting.
    private boolean scheduled;
    private BasicAccountInfo accountInfo;
    private BasicAccountInfo initiatedByInfo;
    private RUN_TYPE runType;
    // Held by reference: the array passed to setSourceVids is the one getSourceVids returns, so a
    // later change to it by any holder is seen by all of them.
    private String[] sourceVids;
    private BACKUP_TYPE backupType;
    private FULL_BACKUP_MODE fullBackupMode;
    private SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    // Boxed, so null means not set, which is distinct from 0.
    private Integer recoveryTimeObjective;
    private FAILOVER_TYPE failoverType;
    private Long jobScheduleId;
    private boolean useLastRunSavepointRetentionSetting;
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    // Boxed Boolean that is null until setResume is called and then true or false; the setter
    // takes a primitive, so it cannot be reset to null.
    private Boolean resume;

    public enum TYPE {
        SHUTDOWN, RUN
    }

    public enum RUN_TYPE {
        ALL,
        NOT_PROCESSED_ON_LAST_RUN,
        SPECIFIC,
        FAILED,
        STOPPED
    }

    // Not a field of this class; the stop method of job actions receives it together with a
    // collection of source vids.
    public enum STOP_TYPE {
        ALL,
        SPECIFIC
    }

    public enum STOP_REASON {
        MANUAL, AUTO, DATABASE_SWITCH, REPOSITORY_DETACH, PRODUCT_UPDATE, TENANT_DISABLE, JOB_REMOVAL,
        PRODUCT_SHUTDOWN, JOB_SCHEDULE_LIMIT, SITE_RECOVERY_FAILOVER_ACTION,
        SITE_RECOVERY_STOP_JOB_ACTION, REAL_TIME_STOP_INVALID_LICENSE,
        REAL_TIME_FAILOVER_ACTION, MAINTENANCE;
    }

    public enum BACKUP_TYPE {
        INCREMENTAL, FULL;
    }

    public enum FULL_BACKUP_MODE {
        SYNTHETIC, ACTIVE;
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        TEST, RUN;
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE, HOUR;
    }

    public enum FAILOVER_TYPE {
        PLANNED_FAILOVER, EMERGENCY_FAILOVER;
    }

    public Job getJob() {
        return job;
    }

    // Fluent setter that returns this, so for example new
    // JobRunTask().setJob(job).setType(TYPE.RUN).setScheduled(true) yields one task with those
    // three fields set and all others at their defaults.
    public JobRunTask setJob(Job job) {
        this.job = job;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public JobRunTask setType(TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    public JobRunTask setDeadline(DateTime deadline) {
        this.deadline = deadline;
        return this;
    }

    public boolean isScheduled() {
        return this.scheduled;
    }

    public JobRunTask setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
        return this;
    }

    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public JobRunTask setAccountInfo(BasicAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        return this;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    public JobRunTask setRunType(RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    // Returns the stored array itself, or null when unset.
    public String[] getSourceVids() {
        return sourceVids;
    }

    public JobRunTask setSourceVids(String[] sourceVids) {
        this.sourceVids = sourceVids;
        return this;
    }

    public BACKUP_TYPE getBackupType() {
        return backupType;
    }

    public JobRunTask setBackupType(BACKUP_TYPE backupType) {
        this.backupType = backupType;
        return this;
    }

    public FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public JobRunTask setFullBackupMode(FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public SITE_RECOVERY_RUN_TYPE getSiteRecoveryRunType() {
        return siteRecoveryRunType;
    }

    public JobRunTask setSiteRecoveryRunType(SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
        this.siteRecoveryRunType = siteRecoveryRunType;
        return this;
    }

    public RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public JobRunTask setRecoveryTimeObjectiveType(RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        return this;
    }

    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public JobRunTask setRecoveryTimeObjective(Integer recoveryTimeObjective) {
        this.recoveryTimeObjective = recoveryTimeObjective;
        return this;
    }

    public FAILOVER_TYPE getFailoverType() {
        return failoverType;
    }

    public JobRunTask setFailoverType(FAILOVER_TYPE failoverType) {
        this.failoverType = failoverType;
        return this;
    }

    public Long getJobScheduleId() {
        return jobScheduleId;
    }

    public JobRunTask setJobScheduleId(Long jobScheduleId) {
        this.jobScheduleId = jobScheduleId;
        return this;
    }

    public boolean isUseLastRunSavepointRetentionSetting() {
        return useLastRunSavepointRetentionSetting;
    }

    public JobRunTask setUseLastRunSavepointRetentionSetting(boolean useLastRunSavepointRetentionSetting) {
        this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
        return this;
    }

    public Integer getCustomKeepSavepointCount() {
        return customKeepSavepointCount;
    }

    public JobRunTask setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
        this.customKeepSavepointCount = customKeepSavepointCount;
        return this;
    }

    public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
        return customKeepSavepointType;
    }

    public JobRunTask setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
        this.customKeepSavepointType = customKeepSavepointType;
        return this;
    }

    public BasicAccountInfo getInitiatedByInfo() {
        return initiatedByInfo;
    }

    public JobRunTask setInitiatedByInfo(BasicAccountInfo initiatedByInfo) {
        this.initiatedByInfo = initiatedByInfo;
        return this;
    }

    // May return null, so unboxing the result straight into a boolean throws NullPointerException
    // when resume was never set.
    public Boolean getResume() {
        return resume;
    }

    public JobRunTask setResume(boolean resume) {
        this.resume = resume;
        return this;
    }
}
