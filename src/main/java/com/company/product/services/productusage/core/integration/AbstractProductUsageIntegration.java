/*
 * Builds the job statistics and per-job settings that product usage integrations put into the
 * bundle. getJobTypeAndHvTypeToJob runs three DAO queries through the GenericResolver and joins
 * successful and failed runs onto the statistic entries by their generated key. getBasicJobInfo
 * turns one job into a BasicJobInfo, using private helpers that read the job's options and
 * schedule properties to classify retention; those helpers return null where a setting does not
 * apply to the job's type, and the schedule properties are fetched again by each helper that needs
 * them.
 */
package com.company.product.services.productusage.core.integration;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobScheduleInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.productusage.core.dao.ProductUsageDao;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractProductUsageIntegration<T extends ProductUsageContext> implements ProductUsageIntegration<T> {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected ProductUsageDao productUsageDao;

    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;
    private static final String SCHEDULE_NO = "Schedule";

    protected Map<String, JobStatisticInfo> getJobTypeAndHvTypeToJob(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public Map<String, JobStatisticInfo> execute() throws Exception {
                final List<JobStatisticInfo> jobStatisticInfos = productUsageDao.collectJobStatisticInfos(jobTypes, hvTypes);
                // Runs are grouped by generateKey so each statistic entry can pick up its own
                // runs; a key with no runs makes get return null, so an entry's run lists can be
                // set to null rather than empty.
                final Map<String, List<SuccessfulJobRunInfo>> jobTypeAndHvTypeToSuccessfulJobRuns = productUsageDao.collectSuccessfulJobRunInfos(jobTypes, hvTypes).stream().collect(Collectors.groupingBy(SuccessfulJobRunInfo::generateKey));
                final Map<String, List<FailedJobRunInfo>> jobTypeAndHvTypeToFailedJobRuns = productUsageDao.collectFailedJobRunInfos(jobTypes, hvTypes).stream().collect(Collectors.groupingBy(FailedJobRunInfo::generateKey));
                // A null statistics list becomes an empty map, and when two entries share a key
                // the merge function keeps the first.
                return CollectionUtils.emptyIfNull(jobStatisticInfos).stream()
                        .map(j -> j
                                .setSuccessfulJobRuns(jobTypeAndHvTypeToSuccessfulJobRuns.get(j.generateKey()))
                                .setFailedJobRuns(jobTypeAndHvTypeToFailedJobRuns.get(j.generateKey())))
                        .collect(Collectors.toMap(JobStatisticInfo::generateKey, j -> j, (j1, j2) -> j1));
            }
        });

    }

    public BasicJobInfo getBasicJobInfo(Job.TYPE jobType, CommonConstants.HvType hvType, Job job) throws Exception {

        // Returns null unless the job has the requested type and, when hvType is given, the same
        // hv type; a null hvType matches any.
        if (job.getType().equals(jobType) && (hvType == null || job.getHvType().equals(hvType))) {
            List<JobScheduleProperties> jobSchedulePropertiesList = jobSchedulePropertiesService.get(job);

            //detail schedule info
            final List<JobScheduleInfo> jobScheduleInfoList = new ArrayList<>();
            JobOptions jobOptions = job.getJobOptions();
            // Retention approach is SRF with schedule retention and Legacy without.
            // copyOneLatestOnly is set only for BACKUP_COPY jobs without schedule retention,
            // defaulting to false, and stays null for every other job. Missing retention counts
            // are reported as 0.
            BasicJobInfo basicJobInfo = new BasicJobInfo()
                    .setJobType(job.getType().name())
                    .setHvType(job.getHvType().name())
                    .setRetentionApproach(job.getScheduleRetention() ? "SRF" : "Legacy")
                    .setMaintainExactCopy(isRunJobWithMaintainExactMode(job))
                    .setSynchronizeRps(isJobHasSynchronizeSavepoints(job))
                    .setKeepRpsForever(isJobHasKeepSavepointsForever(job))
                    .setCopyOneLatestOnly(job.getScheduleRetention() ? null : job.getType() == Job.TYPE.BACKUP_COPY ? job.getJobOptions().getCopyOneLatestOnly() != null ? job.getJobOptions().getCopyOneLatestOnly() : false : null)
                    .setKeepNumberLastRp(jobOptions.getMaxSavepointCount() != null ? jobOptions.getMaxSavepointCount() : 0)
                    .setDailyRpRetention(jobOptions.getKeepDayCount() != null ? jobOptions.getKeepDayCount() : 0)
                    .setWeeklyRpRetention(jobOptions.getKeepWeekCount() != null ? jobOptions.getKeepWeekCount() : 0)
                    .setMonthlyRpRetention(jobOptions.getKeepMonthCount() != null ? jobOptions.getKeepMonthCount() : 0)
                    .setYearlyRpRetention(jobOptions.getKeepYearCount() != null ? jobOptions.getKeepYearCount() : 0)
                    .setJobScheduleInfos(jobScheduleInfoList);


            for (JobScheduleProperties jsp : jobSchedulePropertiesList) {
                if (job.getScheduleRetention()) {
                    // A null keep type becomes an empty name, so a count of 7 yields the text "7 "
                    // with a trailing space.
                    String customKeepSpType = (jsp.getCustomKeepSavepointType() != null ? jsp.getCustomKeepSavepointType().name() : "");
                    // No keep-for period is reported when the job keeps an exact copy, keeps
                    // restore points forever, or keeps a positive number of last restore points.
                    boolean notSupportKeepBackupFor = Boolean.TRUE.equals(basicJobInfo.getMaintainExactCopy()) || Boolean.TRUE.equals(basicJobInfo.getKeepRpsForever()) || basicJobInfo.getKeepNumberLastRp() > 0;
                    JobScheduleInfo jobScheduleInfo = new JobScheduleInfo()
                            .setScheduleName(jsp.getScheduleName())
                            .setScheduleType(jsp.getScheduleRetentionType().name())
                            .setKeepBackupFor(notSupportKeepBackupFor ? null : jsp.getCustomKeepSavepointCount() + " " + customKeepSpType)
                            .setCopyOneLatestOnly(jsp.getCopyOneLatestOnly() != null ? jsp.getCopyOneLatestOnly() : false);
                    jobScheduleInfoList.add(jobScheduleInfo);
                } else {
                    // Legacy schedules are named by position, so position 2 gives Schedule #2, and
                    // a TRIGGER schedule is reported with the RUN_AFTER_JOB retention type name.
                    JobScheduleInfo jobScheduleInfo = new JobScheduleInfo()
                            .setScheduleName(SCHEDULE_NO + " #" + jsp.getPosition())
                            .setScheduleType(jsp.getType().name().equals(ScheduleConstants.ScheduleType.TRIGGER.name()) ? JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB.name() : jsp.getType().name());
                    jobScheduleInfoList.add(jobScheduleInfo);
                }
            }
            return basicJobInfo;
        }
        return null;
    }

    /**
     * Null for jobs that are not backup copies to tape. Only the first schedule, if any, is
     * consulted.
     */
    private Boolean isJobHasKeepSavepointsForever(Job job) throws Exception {
        // Only a positive max savepoint count counts; null or 0 does not.
        boolean hasMaxSavePointCount = job.getJobOptions().getMaxSavepointCount() != null && job.getJobOptions().getMaxSavepointCount() > 0;
        List<JobScheduleProperties> jobSchedulePropertiesList = jobSchedulePropertiesService.get(job);
        // True when a first schedule exists and its hasCustomRetentionSettingInfo returns false.
        boolean hasCustomSavepointRetentionSetting = CollectionUtils.isNotEmpty(jobSchedulePropertiesList) && !jobSchedulePropertiesList.get(0).hasCustomRetentionSettingInfo();
        // The conditional binds after the ors: an empty list, a null first element or a null flag
        // give false, otherwise the first schedule's flag.
        boolean isCopyOneLatestOnly = CollectionUtils.isEmpty(jobSchedulePropertiesList) || jobSchedulePropertiesList.get(0) == null ||
                jobSchedulePropertiesList.get(0).getCopyOneLatestOnly() == null ? false : jobSchedulePropertiesList.get(0).getCopyOneLatestOnly();
        if (job.isBackupCopyToTape()) {
            // Checks run in this order: copy-one-latest or a positive max count give false, then a
            // first schedule without custom info gives null, and only after that does a null or
            // FOREVER retention mode give true.
            if (job.getScheduleRetention()) {
                if (isCopyOneLatestOnly || hasMaxSavePointCount) return false;
                if (hasCustomSavepointRetentionSetting) return null;
                return job.getJobOptions().getSavepointRetentionMode() == null || job.getJobOptions().getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER;
            } else {
                // Without schedule retention, forever needs an explicit FOREVER mode; a null mode
                // gives false.
                return job.getJobOptions().getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.FOREVER;
            }
        }
        return null;
    }

    /**
     * Null for non-BACKUP_COPY jobs; otherwise true only in RULESET mode when copy-one-latest is
     * not TRUE, so a null flag still allows true.
     */
    private Boolean isJobHasSynchronizeSavepoints(Job job) {
        if (job.getType() == Job.TYPE.BACKUP_COPY) {
            return job.getJobOptions().getSavepointRetentionMode() == JobOptions.SAVEPOINT_RETENTION_MODE.RULESET
                    && !Boolean.TRUE.equals(job.getJobOptions().getCopyOneLatestOnly());
        }

        return null;
    }

    /**
     * Null unless the job copies repository to repository.
     */
    private Boolean isRunJobWithMaintainExactMode(Job job) throws Exception {
        if (job.isBackupCopyRepositoryToRepository()) {
            if (job.getScheduleRetention() && job.getJobOptions().getSavepointRetentionMode() == null) {
                // The loop returns on its first pass, so only the first schedule decides: true
                // when it has no custom retention setting. With no schedules the loop is skipped
                // and the method returns null.
                for (JobScheduleProperties jobScheduleProperties : jobSchedulePropertiesService.get(job)) {
                    return !jobHasCustomRetentionSetting(jobScheduleProperties);
                }
            } else {
                // Covers legacy jobs and schedule-retention jobs with an explicit mode: true only
                // for EXACT.
                return isJobSavePointRetentionExactlyMode(job.getJobOptions().getSavepointRetentionMode());
            }
        }
        return null;
    }


    private boolean jobHasCustomRetentionSetting(JobScheduleProperties jobScheduleProperties) {
        // A custom setting needs both a retention type and a positive keep count; a type with a
        // count of 0 is not custom.
        if (jobScheduleProperties.getScheduleRetentionType() != null) {
            return jobScheduleProperties.getCustomKeepSavepointCount() > 0;
        }
        return false;
    }

    private boolean isJobSavePointRetentionExactlyMode(JobOptions.SAVEPOINT_RETENTION_MODE mode) {
        return JobOptions.SAVEPOINT_RETENTION_MODE.EXACT.equals(mode);
    }
}
