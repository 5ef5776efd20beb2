/*
 * Collects every option for running one or more jobs: run, backup and recovery types, target ids,
 * the chosen schedule and savepoint retention overrides. Setters return this so a request can be
 * built in one chain, except setSourceVids, which the HasSourceVids interface fixes to void. Boxed
 * fields stay null until set, and the primitive flags default to false.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Arrays;

public class RunJobRequest implements HasSourceVids{
	private JobRunTask.RUN_TYPE runType;
	private Long[] jobIds;
	private String[] sourceVids;
	private JobRunTask.BACKUP_TYPE backupType;
	private JobRunTask.FULL_BACKUP_MODE fullBackupMode;
	private JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
	private JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
	private Integer recoveryTimeObjective;
	private JobRunTask.FAILOVER_TYPE failoverType;
	private Long selectedScheduleId;
	private boolean useLastRunSavepointRetentionSetting;
	private Integer customKeepSavepointCount;
	private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
	private Boolean copyOneLatestOnly;
	/**
	 * Primitive flag, false on a new request until setRestarted(true) is called.
	 */
	private boolean isRestarted;

	/**
	 * Creates an empty request in which every field starts null or false and is filled through the
	 * setters.
	 */
	public RunJobRequest() {
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public Long[] getJobIds() {
		return jobIds;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later changes to it show through this
	 * request.
	 */
	public RunJobRequest setJobIds(Long[] jobIds) {
		this.jobIds = jobIds;
		return this;
	}

	public JobRunTask.RUN_TYPE getRunType() {
		return runType;
	}

	public RunJobRequest setRunType(JobRunTask.RUN_TYPE runType) {
		this.runType = runType;
		return this;
	}

	public JobRunTask.BACKUP_TYPE getBackupType() {
		return backupType;
	}

	public RunJobRequest setBackupType(JobRunTask.BACKUP_TYPE backupType) {
		this.backupType = backupType;
		return this;
	}

	public JobRunTask.FULL_BACKUP_MODE getFullBackupMode() {
		return fullBackupMode;
	}

	public RunJobRequest setFullBackupMode(JobRunTask.FULL_BACKUP_MODE fullBackupMode) {
		this.fullBackupMode = fullBackupMode;
		return this;
	}

	/**
	 * Hands back the stored array itself, so changes made through it alter this request.
	 */
	@Override
	public String[] getSourceVids() {
		return sourceVids;
	}

	/**
	 * Returns void because it overrides the interface method, so it cannot take part in a setter
	 * chain and must be called as a separate statement.
	 */
	@Override
	public void setSourceVids(String[] sourceVids) {
		this.sourceVids = sourceVids;
	}

	public JobRunTask.SITE_RECOVERY_RUN_TYPE getSiteRecoveryRunType() {
		return siteRecoveryRunType;
	}

	public RunJobRequest setSiteRecoveryRunType(JobRunTask.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
		this.siteRecoveryRunType = siteRecoveryRunType;
		return this;
	}

	public JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
		return recoveryTimeObjectiveType;
	}

	public RunJobRequest setRecoveryTimeObjectiveType(JobRunTask.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
		this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
		return this;
	}

	public Integer getRecoveryTimeObjective() {
		return recoveryTimeObjective;
	}

	public RunJobRequest setRecoveryTimeObjective(Integer recoveryTimeObjective) {
		this.recoveryTimeObjective = recoveryTimeObjective;
		return this;
	}

	public JobRunTask.FAILOVER_TYPE getFailoverType() {
		return failoverType;
	}

	public RunJobRequest setFailoverType(JobRunTask.FAILOVER_TYPE failoverType) {
		this.failoverType = failoverType;
		return this;
	}

	public Long getSelectedScheduleId() {
		return selectedScheduleId;
	}

	public RunJobRequest setSelectedScheduleId(Long selectedScheduleId) {
		this.selectedScheduleId = selectedScheduleId;
		return this;
	}

	/**
	 * The getter uses the is prefix because the field is a primitive boolean, while the Boolean
	 * copyOneLatestOnly uses get instead.
	 */
	public boolean isUseLastRunSavepointRetentionSetting() {
		return useLastRunSavepointRetentionSetting;
	}

	public RunJobRequest setUseLastRunSavepointRetentionSetting(boolean useLastRunSavepointRetentionSetting) {
		this.useLastRunSavepointRetentionSetting = useLastRunSavepointRetentionSetting;
		return this;
	}

	public Integer getCustomKeepSavepointCount() {
		return customKeepSavepointCount;
	}

	public RunJobRequest setCustomKeepSavepointCount(Integer customKeepSavepointCount) {
		this.customKeepSavepointCount = customKeepSavepointCount;
		return this;
	}

	public JobScheduleConstants.CustomKeepSavepointType getCustomKeepSavepointType() {
		return customKeepSavepointType;
	}

	public RunJobRequest setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType) {
		this.customKeepSavepointType = customKeepSavepointType;
		return this;
	}

	/**
	 * Boolean rather than boolean, so it has three states: null when never set, true or false.
	 */
	public Boolean getCopyOneLatestOnly() {
		return copyOneLatestOnly;
	}

	public RunJobRequest setCopyOneLatestOnly(Boolean copyOneLatestOnly) {
		this.copyOneLatestOnly = copyOneLatestOnly;
		return this;
	}

	public boolean isRestarted() {
		return isRestarted;
	}

	/**
	 * The setter name drops the is prefix of the field, while the getter keeps it as isRestarted.
	 */
	public RunJobRequest setRestarted(boolean restarted) {
		isRestarted = restarted;
		return this;
	}

	/**
	 * Prints one field per line. Arrays go through Arrays.toString so their elements appear, and a
	 * null array prints as null.
	 */
	@Override
	public String toString() {
		return "RunJobRequest{\n" +
				"runType=" + runType +
				",\n jobIds=" + Arrays.toString(jobIds) +
				",\n sourceVids=" + Arrays.toString(sourceVids) +
				",\n backupType=" + backupType +
				",\n fullBackupMode=" + fullBackupMode +
				",\n siteRecoveryRunType=" + siteRecoveryRunType +
				",\n recoveryTimeObjectiveTypekupMode=" + recoveryTimeObjectiveType +
				",\n recoveryTimeObjective=" + recoveryTimeObjective +
				",\n failoverType=" + failoverType +
				",\n selectedScheduleId=" + selectedScheduleId +
				",\n useLastRunSavepointRetentionSetting=" + useLastRunSavepointRetentionSetting +
				",\n customKeepSavepointCount=" + customKeepSavepointCount +
				",\n CustomKeepSavepointType=" + customKeepSavepointType +
				",\n copyOneLatestOnly=" + copyOneLatestOnly +
				",\n isRestarted=" + isRestarted +
				"}";
	}
}
