/*
 * Builds the read-only summaries that the job screens and reports show: job groups, single jobs,
 * their runs, data-copy charts, savepoint listings and daily speed statistics. Most public methods
 * reattach the passed entity, run in a read-only transaction and wrap any Throwable in
 * JobSummaryServiceException. Group and job summaries both go through collect. It turns a job plus
 * an optional current run and last run into a JobInfoDto and records the storage and transporter
 * ids it meets in a SummaryContext. The callers then resolve those ids into storage and
 * transporter DTOs. Hypervisor-specific parts come from the JobSummaryIntegration found by
 * hypervisor type, and a few requests are passed on to separate operation beans.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.summary.dto.DataCopyReportDto;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsRequest;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse;
import com.company.product.api.services.job.summary.dto.GroupInfoDto;
import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.JobShortInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.ListSavepointsRequest;
import com.company.product.api.services.job.summary.dto.ListSavepointsResponse;
import com.company.product.api.services.job.summary.dto.ObservationDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionExecutionInfo;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionItemExecutionInfo;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.api.services.job.summary.dto.SubgroupInfoDto;
import com.company.product.api.services.job.summary.dto.TransporterInfoDto;
import com.company.product.api.services.job.summary.dto.logicalsteps.JobLogicalStepInfoDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.dto.BackupObjectFields1;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.RealtimeReplicationAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.dto.LiveJobRunStatisticsInfo;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetJobListRequest;
import com.company.product.services.job.management.core.call.GetJobListResponse;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobFilter;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.job.summary.facade.call.JobSpeedStatisticDto;
import com.company.product.services.job.summary.facade.dao.JobSummaryDao;
import com.company.product.services.job.summary.facade.dao.dto.SourceObjectFields;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;
import com.company.product.services.job.summary.facade.integration.JobSummaryIntegration;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.operation.GetLogicalStepsOperation;
import com.company.product.services.job.summary.facade.operation.GetProcessedVmsOperation;
import com.company.product.services.job.summary.facade.operation.RenderJobExecutionRetentionPolicyOperation;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.GroupChartCalculationService;
import com.company.product.services.job.summary.facade.util.JobObjectSummaryService;
import com.company.product.services.job.summary.facade.util.SummaryContext;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.dto.ShortSavepointInfo;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class JobSummaryService {
    @Autowired
    private JobService jobService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private GroupService groupService;
    /**
     * Generic resolver used throughout the class to reattach detached entities and to load
     * entities by id, by type or by vid.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private GroupChartCalculationService groupChartCalculationService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private LockService lockService;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private JobObjectSummaryService jobObjectSummaryService;
    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;
    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private TapeBackupService tapeBackupService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;
    /**
     * Error reporter for failures that are logged instead of aborting a summary, such as a failed
     * action-name lookup, a tape savepoint check, a savepoint listing or the same-type job count.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;
    @Autowired
    private JobSummaryDao jobSummaryDao;
    @Autowired
    private GetProcessedVmsOperation getProcessedVmsOperation;
    @Autowired
    private RenderJobExecutionRetentionPolicyOperation renderJobExecutionRetentionPolicyOperation;
    @Autowired
    private GetLogicalStepsOperation getLogicalStepsOperation;
    @Autowired
    private LicensingJobStatusService licensingJobStatusService;
    /**
     * Read only for the flag that tells the client whether to ignore the backup encryption
     * warning; getBooleanValue is called with false as its default.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Delegates with ignoreRealtime set to false, so real-time replication jobs are counted. Only
     * when both startDate and finishDate are given does the report switch to history mode;
     * otherwise each job is summarised from its latest two executions.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GroupInfoDto getGroupInfo(@N Group group, DateTimeZone clientZone, boolean collectAllChildJobs, @N DateTime
            startDate, @N DateTime finishDate) throws JobSummaryServiceException {
        return getGroupInfoForReport(group, clientZone, collectAllChildJobs, startDate, finishDate, false);
    }

    /**
     * Aggregates the jobs of the group and of the groups returned below it, or every job when
     * group is null, into one GroupInfoDto. The DTO holds counters, a combined status, the used
     * storages and transporters, and one SubgroupInfoDto per direct child group. Integration
     * failures and any other Throwable reach the caller as JobSummaryServiceException.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public GroupInfoDto getGroupInfoForReport(@N Group group, DateTimeZone clientZone, boolean collectAllChildJobs,
            @N DateTime startDate, @N DateTime finishDate, boolean ignoreRealtime) throws JobSummaryServiceException {
        try {
            // Reattaches the group so that its relations, such as parent groups, can be read in
            // this transaction; the code after this treats a null group as the root view covering
            // all jobs and groups.
            group = gr.reattach(group);
            // With only one bound given, the method behaves exactly as in live mode.
            boolean historyMode = startDate != null && finishDate != null;
            GroupInfoDto dto = new GroupInfoDto();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<Job> jobs;
            List<Group> groups;
            if (group == null) {
                jobs = gr.getAllSortedByName(Job.class);
                groups = gr.getAllSortedByName(Group.class);
                // The root view has no real group, so it gets the ROOT_GROUP id and no vid.
                dto.setId(GroupInfoDto.ROOT_GROUP).setVid(null);
            } else {
                // The groups found for this group are combined with the group itself, so jobs
                // placed directly in it are collected too; the returned list is modified here, so
                // it must be mutable.
                groups = groupService.getByGroup(group, true);
                groups.add(group);
                jobs = jobService.getAllInGroupsSortedByName(groups);
                dto.setName(group.getName()).setId(group.getId()).setVid(InventoryTypeService.toVid(group));
            }
            // if the current user not having view job permissions on any of the job types (backup/replication etc.)
            // then those jobs are removed from the list.
            jobs = filterJobsByPermissions(jobs);
            // Removing real-time replication jobs before arrays are sized and counters run keeps
            // them out of every total in the report.
            jobs = ignoreRealtimeReplicationJob(jobs, ignoreRealtime);
            // Starting status: GREEN for a group without jobs, otherwise GRAY until an enabled
            // job's status raises it in the loop below.
            GroupInfoDto.STATUS globalStatus = jobs.isEmpty() ? GroupInfoDto.STATUS.GREEN : GroupInfoDto.STATUS.GRAY;
            Map<Long, List<JobInfoDto>> groupToJobs = new HashMap<>(10);
            Set<String> usedStorageVids = new HashSet<>(5);
            Set<Long> usedSourceTransporterIds = new HashSet<>(5);
            Set<Long> usedTargetTransporterIds = new HashSet<>(5);
            Set<Long> usedProxyTransporterIds = new HashSet<>(5);
            // One slot per job, filled at the job's index. The array becomes childJobIds, and it
            // also becomes immediateChildJobIds when collectAllChildJobs is set.
            Long[] childJobIds = new Long[jobs.size()];
            // A group without jobs is reported as enabled. Otherwise it starts disabled and
            // becomes enabled as soon as one of its jobs is enabled.
            dto.setEnabled(jobs.isEmpty());
            // Allocated size is shown only when the integration of every job can report it.
            // Otherwise the group shows NO_DATA and per-job allocated sizes are not summed.
            boolean isShowSourcesAllocatedSize = isShowSourcesAllocatedSize(jobs);
            if (!isShowSourcesAllocatedSize) {
                dto.setSourcesAllocatedSize(CommonConstants.NO_DATA);
            }
            for (int i = 0; i < jobs.size(); i++) {
                Job job = jobs.get(i);
                if (ignoreRealtime && job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    continue;
                }
                // A fresh group-mode context per job, all sharing one reference time. Group mode
                // makes collect skip object rows and average duration. The context gathers this
                // job's storage and transporter ids for merging after the loop.
                SummaryContext summaryContext = new SummaryContext(true, clientZone, now);
                childJobIds[i] = job.getId();
                // Jobs are bucketed by their group id, with a null key for jobs outside any group.
                // The buckets later feed the immediate-child ids and the subgroup summaries.
                List<JobInfoDto> jobInfoList = groupToJobs.computeIfAbsent(job.getGroup() == null ? null : job.getGroup().getId(),
                        k -> new ArrayList<>(10));
                JobInfoDto recentJobInfoDto;
                // The last execution in the range is taken as the most recent one. Example: [A
                // terminal, B running] gives current run B and last run A. [A, B terminal] gives
                // no current run and last run B. A just-created B gives a summary with no runs at
                // all.
                if (historyMode) {
                    List<JobExecution> jobExecutions = jobExecutionService.getExecutions(job, startDate, finishDate);
                    if (jobExecutions.isEmpty()) {
                        recentJobInfoDto = collect(job, null, null, summaryContext);
                    } else {
                        JobExecution recentExecution = jobExecutions.get(jobExecutions.size() - 1);
                        boolean isRecentTerminal = JobExecution.STATE.isTerminal(recentExecution.getState());
                        boolean isRecentJustCreated = JobExecution.STATE.isJustCreated(recentExecution.getState());
                        if (isRecentJustCreated) {
                            recentJobInfoDto = collect(job, null, null, summaryContext);
                        } else if (!isRecentTerminal) {
                            JobExecution beforeRecentExecution = jobExecutions.size() > 1 ? jobExecutions
                                    .get(jobExecutions.size() - 2) : null;
                            recentJobInfoDto = collect(job, recentExecution, beforeRecentExecution, summaryContext);
                        } else {
                            recentJobInfoDto = collect(job, null, recentExecution, summaryContext);
                        }
                    }
                    jobInfoList.add(recentJobInfoDto);
                } else {
                    // Live mode: getTwoLastExecutions splits the newest executions into a current
                    // run and a last run.
                    Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
                    recentJobInfoDto = collect(job, recentExecutions.getOne(), recentExecutions.getTwo(), summaryContext);
                    jobInfoList.add(recentJobInfoDto);
                }
                // Only enabled jobs affect the group status, and it only moves toward worse: GREEN
                // lifts GRAY, YELLOW lifts GREEN or GRAY, and RED always wins. Example: starting
                // at GRAY, jobs GREEN, YELLOW, GREEN give GREEN, then YELLOW, then YELLOW.
                if (recentJobInfoDto.isEnabled()) {
                    switch (recentJobInfoDto.getStatus()) {
                        case GREEN: {
                            if (globalStatus == GroupInfoDto.STATUS.GRAY) {
                                globalStatus = GroupInfoDto.STATUS.GREEN;
                            }
                            break;
                        }
                        case YELLOW: {
                            if (globalStatus == GroupInfoDto.STATUS.GREEN || globalStatus == GroupInfoDto.STATUS.GRAY) {
                                globalStatus = GroupInfoDto.STATUS.YELLOW;
                            }
                            break;
                        }
                        case RED: {
                            globalStatus = GroupInfoDto.STATUS.RED;
                            break;
                        }
                    }
                }
                if (recentJobInfoDto.isEnabled()) {
                    dto.setEnabled(true);
                }
                // VM, template and disk counts are summed over all jobs, enabled or not.
                dto.incrementVmCount(recentJobInfoDto.getVmCount()).incrementVmTemplateCount(recentJobInfoDto
                        .getVmTemplateCount()).
                        incrementDiskCount(recentJobInfoDto.getDiskCount());
                if (recentJobInfoDto.isEnabled()) {
                    dto.incrementJobCountEnabled();
                }
                if (recentJobInfoDto.isLicensed()) {
                    dto.incrementJobCountLicensed();
                }
                // Per-type counters. A job type missing from that switch throws
                // FeatureNotSupportedException, which aborts the whole report.
                updateJobTypeCounters(dto, job, recentJobInfoDto);
                // Source sizes are added for every job, while allocated sizes are added only when
                // all jobs can report them.
                dto.incSourcesSize(recentJobInfoDto.getSourcesSize());
                if (isShowSourcesAllocatedSize) {
                    dto.incSourcesAllocatedSize(recentJobInfoDto.getSourcesAllocatedSize());
                }
                // A running job adds one running job and its planned VM count to the current-run
                // totals.
                if (JobInfoDto.STATE.RUNNING.equals(recentJobInfoDto.getCrState())) {
                    dto.incrementCrJobRunningCount().incrementCrVmRunningCount(recentJobInfoDto.getCrVmPlanned());
                }
                // Only enabled jobs with a last run are counted here. Each one adds one to at most
                // one of the OK, failed, stopped and skipped counters, chosen by its last-run
                // state; any other state adds nothing.
                if (recentJobInfoDto.isHasLastRun() && recentJobInfoDto.isEnabled()) {
                    dto.setHasLastRun(true).
                            incrementLrJobOkCount(JobInfoDto.STATE.OK.equals(recentJobInfoDto.getLrState()) ? 1 : 0).
                            incrementLrJobFailedCount(JobInfoDto.STATE.FAILED.equals(recentJobInfoDto.getLrState()) ? 1
                                    : 0).
                            incrementLrJobStoppedCount(JobInfoDto.STATE.STOPPED.equals(recentJobInfoDto.getLrState()) ? 1
                                    : 0).incrementLrJobSkippedCount(JobInfoDto.STATE.SKIPPED.equals(recentJobInfoDto
                                    .getLrState())
                            ? 1 : 0);
                }
                // Merges this job's storage and transporter ids. The sets drop duplicates across
                // jobs, so each storage or transporter is resolved once.
                usedStorageVids.addAll(summaryContext.getUsedStorages());
                usedSourceTransporterIds.addAll(summaryContext.getUsedSourceTransporters());
                usedTargetTransporterIds.addAll(summaryContext.getUsedTargetTransporters());
                usedProxyTransporterIds.addAll(summaryContext.getUsedProxyTransporters());
            }
            // Storages resolved from vids come first, followed by the custom storages the
            // integrations supply for the same jobs.
            Collection<StorageInfoDto> storages = resolveStorage(usedStorageVids);
            Collection<StorageInfoDto> customStorages = resolveCustomStorages(jobs);
            storages.addAll(customStorages);
            dto.setStorages(storages);
            dto.setTransporters(resolveTransporters(usedSourceTransporterIds, usedTargetTransporterIds,
                    usedProxyTransporterIds));
            dto.setStatus(globalStatus);
            // Without collectAllChildJobs, only jobs directly in the requested group are listed,
            // or jobs with no group in the root view. A group without direct jobs yields an empty
            // array.
            Long[] immediateChildJobIds;
            if (collectAllChildJobs) {
                immediateChildJobIds = childJobIds;
            } else {
                List<JobInfoDto> list = groupToJobs.get(group == null ? null : group.getId());
                if (list != null) {
                    immediateChildJobIds = new Long[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        immediateChildJobIds[i] = list.get(i).getId();
                    }
                } else {
                    immediateChildJobIds = new Long[0];
                }
            }
            dto.setChildJobIds(childJobIds);
            dto.setImmediateChildJobIds(immediateChildJobIds);
            // Builds a subgroup entry for each group whose parent is the requested group, or for
            // each top-level group in the root view.
            for (Group childGroup : groups) {
                if ((group == null && childGroup.getGroup() == null) || (group != null && childGroup.getGroup() != null && group
                        .getId().equals(childGroup.getGroup().getId()))) {
                    // A subgroup counts its own jobs plus the jobs of every group found below it
                    // by walking parents in collectJobs.
                    List<JobInfoDto> childJobs = new ArrayList<>(5);
                    if (groupToJobs.containsKey(childGroup.getId())) {
                        childJobs.addAll(groupToJobs.get(childGroup.getId()));
                    }
                    collectJobs(childGroup, groupToJobs, childJobs);
                    SubgroupInfoDto infoDto = new SubgroupInfoDto().setName(childGroup.getName()).setJobCount(childJobs
                            .size()).setId(childGroup.getId());
                    // Same status rule as for the whole group: GREEN when empty, otherwise GRAY
                    // raised only by enabled jobs.
                    GroupInfoDto.STATUS subgroupStatus = childJobs.isEmpty() ? GroupInfoDto.STATUS.GREEN
                            : GroupInfoDto.STATUS.GRAY;
                    for (JobInfoDto jid : childJobs) {
                        infoDto.incVmCount(jid.getVmCount()).
                                incJobRunningCount(JobInfoDto.STATE.RUNNING.equals(jid.getCrState()) ? 1 : 0);
                        if (jid.isHasLastRun() && jid.isEnabled()) {
                            infoDto.setHasLastRun(true).
                                    incJobFailedCount(JobInfoDto.STATE.FAILED.equals(jid.getLrState()) ? 1 : 0).
                                    incJobStoppedCount(JobInfoDto.STATE.STOPPED.equals(jid.getLrState()) ? 1 : 0).
                                    incJobSkippedCount(JobInfoDto.STATE.SKIPPED.equals(jid.getLrState()) ? 1 : 0);
                        }
                        if (jid.isEnabled()) {
                            switch (jid.getStatus()) {
                                case GREEN: {
                                    if (subgroupStatus == GroupInfoDto.STATUS.GRAY) {
                                        subgroupStatus = GroupInfoDto.STATUS.GREEN;
                                    }
                                    break;
                                }
                                case YELLOW: {
                                    if (subgroupStatus == GroupInfoDto.STATUS.GREEN || subgroupStatus == GroupInfoDto
                                            .STATUS.GRAY) {
                                        subgroupStatus = GroupInfoDto.STATUS.YELLOW;
                                    }
                                    break;
                                }
                                case RED: {
                                    subgroupStatus = GroupInfoDto.STATUS.RED;
                                    break;
                                }
                            }
                        }
                    }
                    // setStatus returns the subgroup DTO, so it is added in the same statement.
                    dto.getSubgroups().add(infoDto.setStatus(subgroupStatus));
                }
            }
            return dto;
        } catch (Throwable t) {
            // Every failure, checked or not, reaches the caller as JobSummaryServiceException.
            // Because noRollbackFor covers Throwable, it does not mark the read-only transaction
            // for rollback.
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Returns the same list instance when nothing is ignored. Otherwise it returns a new list
     * without real-time replication jobs, keeping the original order.
     */
    private List<Job> ignoreRealtimeReplicationJob(List<Job> jobListAll, boolean ignoreRealtime) {
        if (!ignoreRealtime) {
            return jobListAll;
        }
        List<Job> result = new ArrayList();
        for (Job job : jobListAll) {
            if (job.getType() != Job.TYPE.REAL_TIME_REPLICATION) {
                result.add(job);
            }
        }
        return result;
    }

    /**
     * Returns true for an empty list and false as soon as one job's integration lacks allocated
     * size. The integration map must hold an entry for every job's hypervisor type.
     */
    private boolean isShowSourcesAllocatedSize(List<Job> jobs) {
        for (Job job : jobs) {
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class)
                    .get(job.getHvType());
            boolean hasAllocatedSize = integration.hasAllocatedSize(job);
            if (!hasAllocatedSize) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the job under its API type and hypervisor type. Backup-like types also merge their
     * per-hypervisor backup counts and root-disk counts. Any type not listed throws
     * FeatureNotSupportedException.
     */
    private void updateJobTypeCounters(GroupInfoDto dto, Job job, JobInfoDto recentJobInfoDto) {
        ApiConstants.HvType jobHvType = DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType());
        ApiConstants.JOB_TYPE jobType = DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType());
        switch (job.getType()) {
            case FILE_LEVEL:
            case BACKUP:
            case BACKUP_COPY:
                dto.incrementJobCountForType(jobType, jobHvType);
                dto.accountBackupCount(recentJobInfoDto.getHvTypeBackupCount());
                dto.accountBackupHasRootDiskCount(recentJobInfoDto.getHvTypeBackupHasRootDiskCount());
                break;
            case REPLICATION:
            case REAL_TIME_REPLICATION:
            case RECOVERY_VMS:
            case RECOVERY_VMS_FROM_TAPE:
            case RECOVERY_BACKUPS_FROM_TAPE:
            case REPLICA_FAILOVER:
            case REAL_TIME_REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
            case FLASH_BOOT:
            case SITE_RECOVERY:
            case RECOVERY_ORACLE_DATABASE:
                dto.incrementJobCountForType(jobType, jobHvType);
                break;
            default:
                throw new FeatureNotSupportedException("unknown job type " + job.getType());
        }
    }

    /**
     * Groups jobs by hypervisor type so that each integration is asked once for all of its jobs.
     * Example: jobs a and c of one type and b of another give two calls, one with [a, c] and one
     * with [b]. Null results are skipped. The order across types follows HashMap iteration.
     */
    private Collection<StorageInfoDto> resolveCustomStorages(List<Job> jobs) throws JobSummaryServiceException {
        Map<CommonConstants.HvType, List<Job>> hvTypeJobsMap = new HashMap<>(4);
        for (Job job : jobs) {
            CommonConstants.HvType hvType = job.getHvType();
            if (!hvTypeJobsMap.containsKey(hvType)) {
                hvTypeJobsMap.put(hvType, new ArrayList());
            }
            hvTypeJobsMap.get(hvType).add(job);
        }
        Collection<StorageInfoDto> result = new ArrayList();
        for (CommonConstants.HvType hvType : hvTypeJobsMap.keySet()) {
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class)
                    .get(hvType);
            Collection<StorageInfoDto> partialResult = integration.collectCustomStorages(hvTypeJobsMap.get(hvType));
            if (partialResult != null) {
                result.addAll(partialResult);
            }
        }
        return result;
    }

    /**
     * Returns one entry per terminal execution in history mode, the entry for one execution when a
     * valid jobExecutionId is given, or otherwise a single entry built from the latest two
     * executions. Each entry also carries resolved storages and transporters.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobInfoDto> getJobInfo(Job job, DateTimeZone clientZone, @N DateTime startDate, @N DateTime
            finishDate, @N Long jobExecutionId) throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            boolean historyMode = startDate != null && finishDate != null;
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<JobInfoDto> jobInfoList;
            if (historyMode) {
                // One DTO per execution in the range, each treated as a last run. A trailing
                // execution that is still running or just created is dropped. So a range whose
                // only execution is still running returns an empty list, and an empty range
                // returns one DTO with no runs.
                List<JobExecution> jobExecutions = jobExecutionService.getExecutions(job, startDate, finishDate);
                jobInfoList = new ArrayList<>(jobExecutions.size());
                if (jobExecutions.isEmpty()) {
                    JobInfoDto dto = createJobInfoFor(job, clientZone, null, null, now);
                    jobInfoList.add(dto);
                } else {
                    JobExecution recentExecution = jobExecutions.get(jobExecutions.size() - 1);
                    boolean isRecentTerminal = JobExecution.STATE.isTerminal(recentExecution.getState());
                    boolean isRecentJustCreated = JobExecution.STATE.isJustCreated(recentExecution.getState());
                    if (isRecentJustCreated || !isRecentTerminal) {
                        jobExecutions.remove(jobExecutions.size() - 1);
                    }
                    for (JobExecution je : jobExecutions) {
                        JobInfoDto dto = createJobInfoFor(job, clientZone, null, je, now);
                        jobInfoList.add(dto);
                    }
                }
            } else if (ValidationUtils.isValidId(jobExecutionId)) {
                // only currently running job or last run
                jobInfoList = new ArrayList<>(1);
                JobInfoDto dto = null;
                // An unknown id gives a summary with no runs. A running execution becomes the
                // current run, and a terminal or just-created one becomes the last run.
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                if (jobExecution == null) {
                    dto = createJobInfoFor(job, clientZone, null, null, now);
                } else {
                    boolean isCurrentTerminal = JobExecution.STATE.isTerminal(jobExecution.getState());
                    boolean isCurrentJustCreated = JobExecution.STATE.isJustCreated(jobExecution.getState());
                    boolean isRunning = !isCurrentTerminal && !isCurrentJustCreated;
                    if (isRunning) {
                        dto = createJobInfoFor(job, clientZone, jobExecution, null, now);
                    } else {
                        dto = createJobInfoFor(job, clientZone, null, jobExecution, now);
                    }
                }
                jobInfoList.add(dto);
            } else {
                jobInfoList = new ArrayList<>(1);
                // Default mode: current and last run taken from the job's newest executions.
                Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
                JobInfoDto jobInfoDto = createJobInfoFor(job, clientZone, recentExecutions.getOne(), recentExecutions
                        .getTwo(), now);
                jobInfoList.add(jobInfoDto);
            }
            return jobInfoList;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Light variant carrying only the current state and the last-run VM counters. No integrations,
     * storages or object rows are touched.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobShortInfoDto getJobShortInfo(Job job) throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            Pair<JobExecution, JobExecution> recentExecutions = getTwoLastExecutions(job);
            return createJobShortInfoFor(job, recentExecutions.getOne(), recentExecutions.getTwo());
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Builds the per-run data-copy charts of one job: live reports while it runs, when requested
     * and available, otherwise its stored run observations.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getJobDataCopyReports(Job job, DateTimeZone clientZone, boolean useLiveDataIfExist)
            throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            // Live data is used only while the job runs and live statistics exist. Otherwise the
            // stored observations are used even when live data was requested.
            if (useLiveDataIfExist && jobExecutionService.isRunningNow(job)) {
                LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
                if (jobRunStatistics != null) {
                    return calculateLiveDataCopyReport(jobRunStatistics, job, clientZone);
                }
            }
            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
            final List<JobSummaryObservation> list = job.getStatistics().getRunObservations();
            // Keeps only the last LIMIT_JOB_CHART_OBSERVATIONS entries. Example: with 50
            // observations and a limit of 30, indexes 20 to 49 are charted.
            int start = (list.size() > CommonConstants.LIMIT_JOB_CHART_OBSERVATIONS ? list.size() - CommonConstants.LIMIT_JOB_CHART_OBSERVATIONS : 0);
            int listSize = list.size();
            for (int i = start; i < listSize; i++) {
                JobSummaryObservation obs = list.get(i);
                // Each observation feeds both charts with its time converted to the client's zone.
                // The first chart carries uncompressed and compressed data transferred, the second
                // the speed.
                transferredDataReports.add(new ObservationDto(obs.getTarget().withZone(clientZone), obs
                        .getDataTransferredUncompressed().longValue(), obs.getDataTransferred().longValue(), obs
                        .getEvents().intValue(), obs.getSampleCount().intValue(), obs.getId()));
                averageSpeedReports.add(new ObservationDto(obs.getTarget().withZone(clientZone), obs.getSpeed()
                        .longValue(), obs.getEvents().intValue(), obs.getSampleCount().intValue(), obs.getId()));
            }
            // Stored history, so all live-progress flags are false and the charts are per run, not
            // daily.
            return new DataCopyReportDto().setVid(InventoryTypeService.toVid(job)).setDataCopyStarting(false)
                    .setDataCopyInProgress(false).setDataCopyFinished(false).setDailyMode(false)
                    .setTransferredDataReports(transferredDataReports).setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Charts a running job's live reports and copies the live start, progress and finished flags,
     * the job start time, the job type and the from-backup flag into the DTO.
     */
    private DataCopyReportDto calculateLiveDataCopyReport(LiveJobRunStatisticsInfo jobRunStatistics, Job job,
            DateTimeZone clientZone) {
        List<ObservationDto> transferredDataReports = new ArrayList<>(10);
        List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
        List<JobDataCopyReport> list;
        // Once the copy has finished, only the final report is charted, as a single point.
        if (jobRunStatistics.isDataCopyFinished()) {
            list = new ArrayList<>(1);
            list.add(jobRunStatistics.getFinalJobDataCopyReport());
        } else {
            list = jobRunStatistics.getJobLiveDataCopyReports();
        }
        // Same tail limit as for stored observations, but using LIMIT_LIVE_CHART_OBSERVATIONS.
        int start = (list.size() > CommonConstants.LIMIT_LIVE_CHART_OBSERVATIONS ? list.size() - CommonConstants.LIMIT_LIVE_CHART_OBSERVATIONS : 0);
        int listSize = list.size();
        for (int i = start; i < listSize; i++) {
            JobDataCopyReport jobDataCopyReport = list.get(i);
            transferredDataReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                    jobDataCopyReport.getTotalDataCopiedUncompressed(), jobDataCopyReport.getTotalDataCopied()));
            averageSpeedReports.add(new ObservationDto(jobDataCopyReport.getReportTime().withZone(clientZone),
                    jobDataCopyReport.getAverageSpeed()));
        }
        return new DataCopyReportDto().setVid(InventoryTypeService.toVid(job))
                .setDataCopyStarting(jobRunStatistics.isDataCopyStarting())
                .setDataCopyInProgress(jobRunStatistics.isDataCopyInProgress())
                .setDataCopyFinished(jobRunStatistics.isDataCopyFinished()).setDailyMode(false)
                .setTransferredDataReports(transferredDataReports).setAverageSpeedReports(averageSpeedReports)
                .setJobStartTime(jobRunStatistics.getJobStarted())
                .setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()))
                .setFromBackup(job.getFromBackup());
    }

    /**
     * Group chart: combined live reports of the group's running jobs when requested and any are
     * copying data, otherwise daily observations aggregated over all jobs of the group and the
     * groups found below it.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getGroupDataCopyReports(@N Group group, DateTimeZone clientZone, boolean useLiveDataIfExist)
            throws JobSummaryServiceException {
        try {
            group = gr.reattach(group);
            List<Job> jobs;
            if (group == null) {
                jobs = gr.getAllSortedByName(Job.class);
            } else {
                List<Group> groups = groupService.getByGroup(group, true);
                groups.add(group);
                jobs = jobService.getAllInGroupsSortedByName(groups);
            }
            // Only jobs whose live statistics show a copy in progress contribute. Their reports
            // are pooled and sorted in reverse natural order before bucketing. When none
            // contribute, the method falls back to the daily chart.
            if (useLiveDataIfExist) {
                List<JobDataCopyReport> jobDataCopyReports = new ArrayList<>();
                for (Job job : jobs) {
                    if (jobExecutionService.isRunningNow(job)) {
                        LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
                        if (jobRunStatistics != null && jobRunStatistics.isDataCopyInProgress()) {
                            jobDataCopyReports.addAll(jobRunStatistics.getJobLiveDataCopyReports());
                        }
                    }
                }
                if (!jobDataCopyReports.isEmpty()) {
                    jobDataCopyReports.sort(Collections.reverseOrder());
                    return calculateLiveDataCopyReport(jobDataCopyReports, group, clientZone);
                }
            }
            // Daily observations of all jobs are merged by the chart service into two maps keyed
            // by a Long. Keys are sorted ascending, and the speed map is read with the data map's
            // keys, so both maps must be filled with matching keys.
            Map<Long, ObservationDto> processedData = new HashMap<>(10);
            Map<Long, ObservationDto> processSpeed = new HashMap<>(10);
            GroupChartCalculationService.CalculationContext chartContext = new GroupChartCalculationService
                    .CalculationContext(processedData, processSpeed, clientZone);
            for (Job job : jobs) {
                List<JobSummaryObservation> jobObservations = job.getStatistics().getDailyObservations();
                if (!jobObservations.isEmpty()) {
                    groupChartCalculationService.aggregate(chartContext, jobObservations);
                }
            }
            List<Long> rdKeys = new ArrayList<>(processedData.keySet());
            Collections.sort(rdKeys);
            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
            for (Long key : rdKeys) {
                transferredDataReports.add(processedData.get(key));
                averageSpeedReports.add(processSpeed.get(key));
            }
            return new DataCopyReportDto().setVid(group == null ? null : InventoryTypeService.toVid(group))
                    .setDataCopyStarting(false).setDataCopyInProgress(false).setDataCopyFinished(false)
                    .setDailyMode(true).setTransferredDataReports(transferredDataReports)
                    .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Merges the pooled live reports of several jobs into chart points. Each point groups
     * consecutive reports that lie close in time to the first report of the group and sums their
     * values.
     */
    private DataCopyReportDto calculateLiveDataCopyReport(List<JobDataCopyReport> jobDataCopyReports, Group group,
            DateTimeZone clientZone) {
        List<ObservationDto> transferredDataReports = new ArrayList<>(10);
        List<ObservationDto> averageSpeedReports = new ArrayList<>(10);
        // merge reports into bucket by time stamp (+-  15 sec)
        int i = 0;
        // Stops once LIMIT_LIVE_CHART_OBSERVATIONS points exist, so only the first buckets of the
        // sorted input are kept.
        while (i < jobDataCopyReports.size() && transferredDataReports.size() < CommonConstants.LIMIT_LIVE_CHART_OBSERVATIONS) {
            List<JobDataCopyReport> dataCopyPointReports = new ArrayList<>(3);
            JobDataCopyReport sample = jobDataCopyReports.get(i++);
            DateTime sampleReportTime = sample.getReportTime();
            dataCopyPointReports.add(sample);
            // The inner loop leaves i at the first report that did not join, so the next bucket
            // starts there and each report is used at most once.
            for (; i < jobDataCopyReports.size(); i++) {
                JobDataCopyReport jobDataCopyReport = jobDataCopyReports.get(i);
                // The gap is positive when the report is older than the sample. A report joins
                // while the gap stays below TIMEOUT_REPORT_DATA_COPY_IN_SECONDS, and the first one
                // at or beyond it starts the next bucket. Example with a 15 second timeout: a
                // sample at 12:00:30 and reports at 12:00:20 and 12:00:10 give gaps of 10 and 20,
                // so only the first joins.
                Seconds seconds = Seconds.secondsBetween(jobDataCopyReport.getReportTime(), sampleReportTime);
                if (seconds.getSeconds() >= CommonConstants.TIMEOUT_REPORT_DATA_COPY_IN_SECONDS) {
                    break;
                }
                dataCopyPointReports.add(jobDataCopyReport);
            }
            long totalAverageSpeed = 0;
            long totalTransferredDataUncompressed = 0;
            long totalTransferredData = 0;
            // Speeds and data totals of the bucket are added up, so a point shows the combined
            // figures of all jobs reporting at about that moment.
            for (JobDataCopyReport dataCopyPointReport : dataCopyPointReports) {
                totalAverageSpeed += dataCopyPointReport.getAverageSpeed();
                totalTransferredDataUncompressed += dataCopyPointReport.getTotalDataCopiedUncompressed();
                totalTransferredData += dataCopyPointReport.getTotalDataCopied();
            }
            // The point is stamped with the sample's time, converted to the client's zone.
            DateTime timeWithClientZone = sampleReportTime.withZone(clientZone);
            transferredDataReports.add(new ObservationDto(timeWithClientZone, totalTransferredDataUncompressed,
                    totalTransferredData));
            averageSpeedReports.add(new ObservationDto(timeWithClientZone, totalAverageSpeed));
        }
        // Reversing both lists flips the bucket order, so the output runs opposite to the sorted
        // input.
        Collections.reverse(transferredDataReports);
        Collections.reverse(averageSpeedReports);
        return new DataCopyReportDto().setVid(group == null ? null : InventoryTypeService.toVid(group))
                .setDataCopyStarting(false).setDataCopyInProgress(true).setDataCopyFinished(false).setDailyMode(false)
                .setTransferredDataReports(transferredDataReports).setAverageSpeedReports(averageSpeedReports);
    }

    /**
     * Charts the stored reports of one run observation, looked up by id. The observation must
     * exist, since its report list is read without a null check; a null or empty list gives empty
     * charts.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public DataCopyReportDto getHistoryJobDataCopyReports(Long jobRunObservationId, DateTimeZone clientZone)
            throws JobSummaryServiceException {
        try {
            JobSummaryObservation jobSummaryObservation = gr.get(JobSummaryObservation.class, jobRunObservationId);
            List<ObservationDto> transferredDataReports = new ArrayList<>(10);
            List<ObservationDto> averageSpeedReports = new ArrayList<>(10);

            // Uses the stored statistics model class of the same simple name, not the live runner
            // report class imported at the top.
            List<com.company.product.services.job.jobStatistics.model.JobDataCopyReport> jobDataCopyReports =
                    jobSummaryObservation.getJobDataCopyReports();
            if (jobDataCopyReports != null && !jobDataCopyReports.isEmpty()) {
                for (com.company.product.services.job.jobStatistics.model.JobDataCopyReport jobDataCopyReport :
                        jobDataCopyReports) {
                    transferredDataReports.add(new ObservationDto(jobDataCopyReport.getReportTime()
                            .withZone(clientZone), jobDataCopyReport.getTotalTransferredDataUncompressed()
                            .longValue(), jobDataCopyReport.getTotalTransferredData().longValue()));
                    averageSpeedReports.add(new ObservationDto(jobDataCopyReport.getReportTime()
                            .withZone(clientZone), jobDataCopyReport.getAverageSpeed().longValue()));
                }
            }
            return new DataCopyReportDto().setVid(InventoryTypeService.toVid(jobSummaryObservation))
                    .setDataCopyStarting(false).setDataCopyInProgress(false).setDataCopyFinished(false)
                    .setDailyMode(false).setTransferredDataReports(transferredDataReports)
                    .setAverageSpeedReports(averageSpeedReports);
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Summarises a job with the given execution as its last run and no current run. The job is
     * reattached first.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public JobInfoDto createJobInfoFor(Job job, DateTimeZone clientZone, JobExecution jobExecution)
            throws JobSummaryServiceException {
        try {
            job = gr.reattach(job);
            return createJobInfoFor(job, clientZone, null, jobExecution, DatetimeUtils.getCurrentDatetime());
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Uses a non-group context so that collect fills object rows. It then turns the ids gathered
     * in the context into transporter and storage DTOs and appends the job's custom storages.
     */
    private JobInfoDto createJobInfoFor(Job job, DateTimeZone clientZone, @N JobExecution currentRun, JobExecution
            lastRun, DateTime now) throws JobSummaryServiceException {
        SummaryContext summaryContext = new SummaryContext(false, clientZone, now);
        JobInfoDto dto = collect(job, currentRun, lastRun, summaryContext);
        Collection<TransporterInfoDto> transporters = resolveTransporters(summaryContext.getUsedSourceTransporters
                (), summaryContext.getUsedTargetTransporters(), summaryContext.getUsedProxyTransporters());
        Collection<StorageInfoDto> storages = resolveStorage(summaryContext.getUsedStorages());
        Collection<StorageInfoDto> customStorages = resolveCustomStorages(CollectionUtils.arl(job));
        storages.addAll(customStorages);
        dto.setTransporters(transporters).setStorages(storages);
        return dto;
    }

    private JobShortInfoDto createJobShortInfoFor(Job job, JobExecution currentRun, JobExecution lastRun) throws
            JobSummaryServiceException {
        return collectShort(job, currentRun, lastRun);
    }

    /**
     * Not transactional itself. The context gets no zone and no time and serves only as a set of
     * storage vids, one per source object's target storage, with duplicates collapsing.
     */
    public Collection<StorageInfoDto> createStoragesInfoForJob(Job job) {
        SummaryContext summaryContext = new SummaryContext(false, null, null);
        job = gr.reattach(job);
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        for (SourceObject src : sourceObjects) {
            summaryContext.accountStorage(src.getTargetStorageVid());
        }
        return resolveStorage(summaryContext.getUsedStorages());
    }

    /**
     * Hands the summary request to the hypervisor integration and returns its result as whatever
     * type the caller expects.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public <T> T getSummaryInfo(@N String containerVid, String resourceVid, @N String lrStepVid)
            throws JobSummaryServiceException {
        try {
            JobSummaryIntegration integration;
            // When the container vid names a job, the integration is picked by that job's
            // hypervisor type. Otherwise it is picked from the resource vid.
            if (containerVid != null && InventoryUtils.is(ResourceConstants.TYPE.JOB, containerVid)) {
                Job job = (Job) InventoryUtils.getExisting(gr, containerVid);
                integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).get(job
                        .getHvType());
            } else {
                integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class).getByVid
                        (resourceVid);
            }
            // The cast to T is unchecked, so a caller expecting the wrong type fails with
            // ClassCastException at its own assignment, not here.
            return (T) integration.getSummaryInfo(containerVid, resourceVid, lrStepVid);
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Builds a JobInfoDto from a job and its optional current and last run. Group mode skips
     * object rows, site-recovery actions and average duration. Both modes fill schedules, options,
     * status and the type-specific storage or integration data, and record used storages and
     * transporters in the context.
     */
    private JobInfoDto collect(Job job, @N JobExecution currentRun, @N JobExecution lastRun, SummaryContext context)
            throws JobSummaryServiceException {
        try {
            boolean isSiteRecovery = job.isSiteRecovery();
            JobInfoDto dto = new JobInfoDto();
            DateTime now = context.getNow();
            JobOptions jobOptions = job.getJobOptions();
            // Status starts GREEN and is lowered by the rules below.
            GroupInfoDto.STATUS status = GroupInfoDto.STATUS.GREEN;
            JobSummaryIntegration jobIntegration = integrationLocatorService.getIntegrations(JobSummaryIntegration
                    .class).get(job.getHvType());
            // The integration of the job's hypervisor type supplies the VM and template counts.
            SourceObjectCountDto sourceObjectCount = jobIntegration.getSourceObjectCount(job);
            boolean isLocked = lockService.isLocked(job);
            // A specific lock for running job editing
            boolean isRunningJobLocked = jobService.isLockedRunningJobForEditing(job.getId());
            Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(job).getLockReasons();
            // Count of jobs with the same hypervisor type and job type; it is 0 if the lookup
            // failed.
            int sameJobTypeCount = getTotalJobSameType(job);
            // The licensing status may be null, in which case the terminal-limit flag is false.
            LicensingJobStatus jobStatus = licensingJobStatusService.getFor(job);

            dto.setName(job.getName()).
                    setId(job.getId()).
                    setVid(InventoryTypeService.toVid(job)).
                    setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType())).
                    setAdded(job.getAdded()).
                    setUpdated(job.getUpdated()).
                    setJobType(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType())).
                    setVmCount(sourceObjectCount.getVmCount()).
                    setVmTemplateCount(sourceObjectCount.getVmTemplateCount()).
                    setEnabled(job.getEnabledForProcessing()).
                    setLicensed(job.getLicensed()).
                    setReachedTerminalLimitState(jobStatus != null && jobStatus.reachedTerminalState()).
                    setEdited(job.getEdited()).
                    setLocked(isLocked).
                    setLockedRunningJob(isRunningJobLocked).
                    setScheduleRetention(job.getScheduleRetention()).
                    setLockReasons(lockReasons.stream()
                            .map(r -> DtoHelperService
                                    .convertTo(ApiConstants.LOCK_REASON.class, r))
                            .collect(Collectors.toSet()));

            // A disabled job is GRAY. The run rules below act only on a status that is not final,
            // so whether they can override GRAY depends on STATUS.isFinal.
            if (!job.getEnabledForProcessing()) {
                status = GroupInfoDto.STATUS.GRAY;
            }
            if (currentRun != null) {
                JobExecutionSummary summary = currentRun.getSummary();
                // Relative times are measured against the context's now, so every job of one
                // report uses the same reference time.
                dto.setCrState(JobInfoDto.STATE.RUNNING).
                        setCrDate(currentRun.getAdded()).
                        setCrDateRelative(RenderingUtils.msRelative(currentRun.getAdded(), now)).
                        setCrVmPlanned(summary.getVmPlannedCount()).
                        setCrVmOk(summary.getVmOkCount()).
                        setCrVmFailed(summary.getVmFailedCount()).
                        setCrVmSkipped(summary.getVmSkippedCount()).
                        setCrVmStopped(summary.getVmStoppedCount()).
                        setCrProgress(summary.getProgress()).
                        setCrAdhoc(!summary.getScheduledRun()).
                        setCrSiteRecoveryRunType(DtoHelperService.convertTo(ApiConstants.SITE_RECOVERY_RUN_TYPE.class,
                                currentRun.getSiteRecoveryRunType())).
                        setCrRecoveryTimeObjectiveType(DtoHelperService.convertTo(ApiConstants
                                .RECOVERY_TIME_OBJECTIVE_TYPE.class, currentRun.getRecoveryTimeObjectiveType())).
                        setCrRecoveryTimeObjective(currentRun.getRecoveryTimeObjective()).
                        setCrFailoverType(DtoHelperService.convertTo(ApiConstants.FAILOVER_TYPE.class, currentRun.getFailoverType())).
                        setCrScheduleName(summary.getScheduleName());
            } else {
                // Without a current run, the state tells whether the job waits for a schedule or
                // for a manual start.
                dto.setCrState(job.hasEnabledSchedules() ? JobInfoDto.STATE.WAITING_SCHEDULE : JobInfoDto.STATE
                        .WAITING_DEMAND);
            }
            if (lastRun != null) {
                JobExecutionSummary summary = lastRun.getSummary();
                JobExecution.STATE lastRunState = lastRun.getState();
                // lrDataKb is the uncompressed transfer size divided by 1024 with truncation; for
                // example, 5000 gives 4.
                dto.setHasLastRun(true).
                        setLrState(convertTerminalState(lastRunState)).
                        setLrDate(lastRun.getStarted()).
                        setLrFinishDate(lastRun.getFinished()).
                        setLrSpeed(summary.getSpeed()).
                        setLrDurationMs(summary.getDuration()).
                        setLrDataKb(summary.getDataTransferredUncompressed() / 1024).
                        setLrVmOk(summary.getVmOkCount()).
                        setLrVmFailed(summary.getVmFailedCount()).
                        setLrVmSkipped(summary.getVmSkippedCount()).
                        setLrVmStopped(summary.getVmStoppedCount()).
                        setLrAdhoc(!summary.getScheduledRun()).
                        setLrSiteRecoveryRunType(DtoHelperService.convertTo(ApiConstants.SITE_RECOVERY_RUN_TYPE.class,
                                lastRun.getSiteRecoveryRunType())).
                        setLrRecoveryTimeObjectiveType(DtoHelperService.convertTo(ApiConstants
                                .RECOVERY_TIME_OBJECTIVE_TYPE.class, lastRun.getRecoveryTimeObjectiveType())).
                        setLrRecoveryTimeObjective(lastRun.getRecoveryTimeObjective()).
                        setLrFailoverType(DtoHelperService.convertTo(ApiConstants.FAILOVER_TYPE.class,
                                lastRun.getFailoverType())).
                        setLrJobPriority(lastRun.getJobPriority()).
                        setLrScheduleName(summary.getScheduleName());

                // The skipped-item count is read from the DAO only for backup and file-level jobs.
                if (Job.TYPE.BACKUP.equals(job.getType()) || Job.TYPE.FILE_LEVEL.equals(job.getType())) {
                    long skippedItemCount = jobSummaryDao.getSkippedItemCountInJobExecution(lastRun);
                    dto.setLrSkippedItems(skippedItemCount);
                }
                int ratio = summary.getCompressionRatio();
                if (job.getType().equals(Job.TYPE.RECOVERY_VMS) && ratio == 0) {
                    ratio = CommonConstants.NO_DATA; // a zero ratio of a VM recovery is shown as no data
                }
                dto.setLrCompressionRatio(ratio);

                // to build summary state
                if (!isSiteRecovery) {
                    // Runs only when no job is running and the status is not final. The checks go
                    // in order, so failures beat stops and stops beat skips, and a run with none
                    // of these but also no OK VM is RED. Example: 3 OK and 1 skipped VM give
                    // YELLOW; a SUCCEEDED run with 0 OK VMs gives RED.
                    if (!status.isFinal() && currentRun == null) {
                        if (summary.getVmFailedCount() > 0 || JobExecution.STATE.FAILED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.RED;
                        } else if (summary.getVmStoppedCount() > 0 || JobExecution.STATE.STOPPED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.YELLOW;
                        } else if (summary.getVmSkippedCount() > 0 || JobExecution.STATE.SKIPPED.equals(lastRunState)) {
                            status = GroupInfoDto.STATUS.YELLOW;
                        } else if (summary.getVmOkCount() == 0) {
                            status = GroupInfoDto.STATUS.RED;
                        }
                    }
                }
            } else {
                dto.setHasLastRun(false);
            }
            // Object rows, step details and site-recovery data are built only outside group mode.
            if (!context.isGroupMode()) {
                // Maps each source vid to its step. If several steps share a source vid, the one
                // later in the service's order wins.
                Map<String, JobExecutionStep> sourceToCrStep = new HashMap<>(sourceObjectCount.getVmCount());
                Map<String, JobExecutionStep> sourceToLrStep = new HashMap<>(sourceObjectCount.getVmCount());
                if (currentRun != null) {
                    List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(currentRun);
                    for (JobExecutionStep jes : steps) {
                        sourceToCrStep.put(jes.getSourceVid(), jes);
                    }
                    if (isSiteRecovery) {
                        updateSiteRecoveryCurrentRunInfo(dto, currentRun);
                    }
                }
                if (lastRun != null) {
                    List<JobExecutionStep> steps = jobExecutionStepService.getByJobExecution(lastRun);
                    for (JobExecutionStep jes : steps) {
                        sourceToLrStep.put(jes.getSourceVid(), jes);
                    }
                    if (isSiteRecovery) {
                        updateSiteRecoveryLastRunInfo(dto, currentRun, lastRun);
                        // The site-recovery status rule applies only here. In group mode a
                        // site-recovery job therefore keeps its GREEN or GRAY starting status.
                        status = getJobStatusForSiteRecovery(status, currentRun, lastRun);
                    }
                }
                // Object rows follow the execution order from resolveExecutionOrder. Each row gets
                // its current and last step by source vid, and either may be missing.
                List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
                dto.setObjects(new ArrayList<JobObjectInfoDto>(orderedList.size()));
                long crTotalProcessedItem = 0;
                long crTotalNewProcessedItem = 0;

                for (SourceObject sourceObject : orderedList) {
                    JobExecutionStep crStep = sourceToCrStep.get(sourceObject.getSourceVid());
                    JobExecutionStep lrStep = sourceToLrStep.get(sourceObject.getSourceVid());

                    JobObjectInfoDto joDto = createJobObjectDto(job, sourceObject, currentRun, crStep, lrStep, job
                            .hasEnabledSchedules());
                    // The job's processed-item totals are the sums over all object rows.
                    crTotalProcessedItem += joDto.getCrProcessedItem();
                    crTotalNewProcessedItem += joDto.getCrNewProcessedItem();
                    updateJobObjectBackupSnapshotMode(currentRun, sourceObject.getSourceVid(), joDto);
                    dto.getObjects().add(joDto);
                }

                // List.sort is stable, so failed objects move to the front while both groups keep
                // their execution order. An object counts as failed when its current or last state
                // is FAILED.
                if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    // Sort failed objects up
                    dto.getObjects().sort((o1, o2) -> {
                        boolean failed1 = ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o1.getCrState()) || ApiConstants
                                .JOB_OBJECT_STATE.FAILED.equals(o1.getLrState());
                        boolean failed2 = ApiConstants.JOB_OBJECT_STATE.FAILED.equals(o2.getCrState()) || ApiConstants
                                .JOB_OBJECT_STATE.FAILED.equals(o2.getLrState());
                        return Boolean.compare(failed2, failed1);
                    });
                }
                dto.setCrTotalProcessedItem(crTotalProcessedItem);
                dto.setCrTotalNewProcessedItem(crTotalNewProcessedItem);
                if (isSiteRecovery) {
                    addSiteRecoveryActions(dto, job);
                }
            }
            // Converts the stored job options into their API enum forms for the DTO.
            ApiConstants.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode = DtoHelperService.convertTo(ApiConstants
                    .DIFFERENTIAL_TRACKING_MODE.class, jobOptions.getDifferentialTrackingMode());
            ApiConstants.SCRIPT_EXECUTION_MODE preScriptExecutionMode =
                    DtoHelperService.convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class, jobOptions
                            .getPreScriptExecutionMode());
            ApiConstants.SCRIPT_EXECUTION_MODE postScriptExecutionMode =
                    DtoHelperService.convertTo(ApiConstants.SCRIPT_EXECUTION_MODE.class, jobOptions
                            .getPostScriptExecutionMode());
            ApiConstants.SCRIPT_BEHAVIOR preScriptBehavior = DtoHelperService.convertTo(ApiConstants.SCRIPT_BEHAVIOR
                    .class, jobOptions.getPreScriptBehavior());
            ApiConstants.SCRIPT_BEHAVIOR postScriptBehavior = DtoHelperService.convertTo(ApiConstants.SCRIPT_BEHAVIOR
                    .class, jobOptions.getPostScriptBehavior());
            ApiConstants.SCRIPT_ERROR_MODE preScriptErrorMode = DtoHelperService.convertTo(ApiConstants
                    .SCRIPT_ERROR_MODE.class, jobOptions.getPreScriptErrorMode());
            ApiConstants.SCRIPT_ERROR_MODE postScriptErrorMode = DtoHelperService.convertTo(ApiConstants
                    .SCRIPT_ERROR_MODE.class, jobOptions.getPostScriptErrorMode());
            ApiConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = DtoHelperService.convertTo(ApiConstants
                    .NETWORK_ACCELERATION_MODE.class, jobOptions.getNetworkAccelerationMode());
            ApiConstants.APP_AWARE_MODE applicationAwareMode = DtoHelperService.convertTo(ApiConstants.APP_AWARE_MODE
                    .class, jobOptions.getApplicationAwareMode());
            ApiConstants.THIN_DISK_MODE thinDiskMode = DtoHelperService.convertTo(ApiConstants.THIN_DISK_MODE.class,
                    jobOptions.getThinDiskMode());
            ApiConstants.EBS_VOLUME_MODE ebsVolumeMode = DtoHelperService.convertTo(ApiConstants.EBS_VOLUME_MODE.class,
                    jobOptions.getEbsVolumeMode());
            ApiConstants.TEMPORARY_VOLUME_TYPE temporaryVolumeType = DtoHelperService.convertTo(ApiConstants
                    .TEMPORARY_VOLUME_TYPE.class, jobOptions.getTemporaryVolumeType());
            ApiConstants.ENCRYPTION_MODE encryptionMode = DtoHelperService.convertTo(ApiConstants.ENCRYPTION_MODE.class,
                    jobOptions.getEncryptionMode());
            ApiConstants.RECOVERY_TYPE recoveryType = DtoHelperService.convertTo(ApiConstants.RECOVERY_TYPE.class,
                    jobOptions.getRecoveryType());
            ApiConstants.TRANSPORTER_MODE transporterMode = DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE
                    .class, jobOptions.getTransporterMode());
            ApiConstants.LOG_TRUNCATION_MODE exchangeLogTruncationMode =
                    DtoHelperService.convertTo(ApiConstants.LOG_TRUNCATION_MODE.class, jobOptions
                            .getExchangeLogTruncationMode());
            ApiConstants.LOG_TRUNCATION_MODE sqlLogTruncationMode = DtoHelperService.convertTo(ApiConstants
                    .LOG_TRUNCATION_MODE.class, jobOptions.getSqlLogTruncationMode());
            ApiConstants.VM_VERIFICATION_TYPE vmVerificationType = DtoHelperService.convertTo(ApiConstants
                            .VM_VERIFICATION_TYPE.class, jobOptions.getVmVerificationType());
            ApiConstants.RUN_SETTINGS_TYPE fullBackupRunSettingsType =
                    DtoHelperService.convertTo(ApiConstants.RUN_SETTINGS_TYPE.class, jobOptions
                            .getFullBackupRunSettingsType());
            ApiConstants.FULL_BACKUP_MODE fullBackupMode = DtoHelperService.convertTo(ApiConstants.FULL_BACKUP_MODE
                    .class, jobOptions.getFullBackupMode());
            ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService.convertTo
                    (ApiConstants.RECOVERY_TIME_OBJECTIVE_TYPE.class, jobOptions.getRecoveryTimeObjectiveType());
            // Target location type is converted only when set, so it stays null otherwise.
            ApiConstants.TARGET_LOCATION_TYPE targetLocationType = null;
            if (jobOptions.getTargetLocationType() != null) {
                targetLocationType = DtoHelperService.convertTo(ApiConstants.TARGET_LOCATION_TYPE.class,
                        jobOptions.getTargetLocationType());
            }
            ApiConstants.TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants
                    .TARGET_STORAGE_TYPE.class, job.getTargetStorageType());

            // Compares the current encryption mode and password id with the previous ones. If that
            // finds no change and object rows were set, the latest savepoint of each backup target
            // is compared as well.
            EncryptionContext encryptionContext = new EncryptionContext(DtoHelperService.convertTo(
                ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getBackupEncryptionMode()),
                DtoHelperService.convertTo(ApiConstants.BACKUP_ENCRYPTION.class,
                    jobOptions.getPreviousBackupEncryptionMode()),
                jobOptions.getEncryptionPasswordId(), jobOptions.getPreviousEncryptionPasswordId());
            boolean isChangedEncryptionInfo = savepointEncryptionOptionsService.isChangedEncryptionInfo(encryptionContext);
            if (!isChangedEncryptionInfo && dto.getObjects() != null) {
                isChangedEncryptionInfo = isChangedEncryptionFromTargetInfo(dto.getObjects(), jobOptions);
            }
            boolean isUseBackupEncryption = jobOptions.isUseBackupEncryption();

            // The retention policy stays null when retention is defined per schedule. Null boolean
            // options count as false through Boolean.TRUE.equals.
            dto.setDifferentialTrackingMode(differentialTrackingMode).
                    setPreScriptPath(jobOptions.getPreScriptExecutionPath()).
                    setPostScriptPath(jobOptions.getPostScriptExecutionPath()).
                    setPreScriptExecutionMode(preScriptExecutionMode).
                    setPostScriptExecutionMode(postScriptExecutionMode).
                    setPreScriptBehavior(preScriptBehavior).
                    setPostScriptBehavior(postScriptBehavior).
                    setPreScriptErrorMode(preScriptErrorMode).
                    setPostScriptErrorMode(postScriptErrorMode).
                    setThinDiskMode(thinDiskMode).
                    setEbsVolumeMode(ebsVolumeMode).
                    setTemporaryVolumeType(temporaryVolumeType).
                    setNetworkAccelerationMode(networkAccelerationMode).
                    setEncryptionMode(encryptionMode).
                    setApplicationAwareMode(applicationAwareMode).
                    setPowerVmsOn(Boolean.TRUE.equals(jobOptions.getPowerVmsOn())).
                    setGenerateMac(Boolean.TRUE.equals(jobOptions.getGenerateMac())).
                    setRecoveryType(recoveryType).
                    setPowerSourceVmsOff(Boolean.TRUE.equals(jobOptions.getPowerSourceVmsOff())).
                    setSendReports(Boolean.TRUE.equals(jobOptions.getSendReports())).
                    setTransporterMode(transporterMode).
                    setExchangeLogTruncationMode(exchangeLogTruncationMode).
                    setSqlLogTruncationMode(sqlLogTruncationMode).
                    setVmVerificationType(vmVerificationType).
                    setFullBackupRunSettingsType(fullBackupRunSettingsType).
                    setFullBackupMode(fullBackupMode).
                    setRunFullOnPreFullFailed(jobOptions.getRunFullOnPreFullFailed()).
                    setRecoveryTimeObjectiveType(recoveryTimeObjectiveType).
                    setRecoveryTimeObjective(jobOptions.getRecoveryTimeObjective()).
                    setRetentionPolicy(job.getScheduleRetention() ? null : DtoHelperService.create(jobOptions)).
                    setTargetLocationType(targetLocationType)
                    .setUseBackupEncryption(isUseBackupEncryption)
                    .setChangedEncryption(isChangedEncryptionInfo)
                    .setShouldIgnoreEncryptionWarning(settingsService.getBooleanValue(
                        "user.manage.backup.encryption.ignore.warning", false));
            // Builds one schedule DTO per job schedule, in the job's order.
            List<JobScheduleProperties> jobSchedules = job.getJobSchedules();
            List<ScheduleDto> scheduleDtos = new ArrayList<>(jobSchedules.size());
            for (JobScheduleProperties jobSchedule : jobSchedules) {
                ScheduleDto scheduleDto = DtoHelperService.createFromJobSchedule(jobSchedule, true);
                if (jobSchedule.getTriggerItem() != null) {
                    // The trigger item's name and type are filled only when its vid still
                    // resolves.
                    Identifiable triggerItem = InventoryUtils.get(gr, jobSchedule.getTriggerItem());
                    if (triggerItem != null) {
                        scheduleDto.setTriggerItemName(triggerItem.getName()).setTriggerItemTypeName
                                (InventoryTypeService.getHumanDisplayName(triggerItem));
                    }
                }
                // The offset is taken for the schedule's resolved time zone at the current
                // instant, so it includes daylight saving in effect now, not at the next run.
                int offsetMs = TimeZone.getTimeZone(jobSchedule.resolveTimezone()).getOffset(DatetimeUtils
                        .getCurrentDatetime().getMillis());
                scheduleDto.setTimezoneOffsetMs(offsetMs).setNextRunRelative(RenderingUtils.msRelative(jobSchedule
                        .getNextRun(), context.getNow()));

                scheduleDtos.add(scheduleDto);
            }
            dto.setSchedules(scheduleDtos.toArray(new ScheduleDto[scheduleDtos.size()]));
            dto.setStatus(status);

            if (!context.isGroupMode()) {
                List<JobSummaryObservation> runList = job.getStatistics().getRunObservations();
                // Needs at least two observations. It uses the last 7; with 7 or fewer
                // observations and a run count of at most 7 it skips the first one, otherwise it
                // uses all of them. Example: 5 observations and run count 5 give start 1 and 4
                // samples; 10 observations give start 3 and 7 samples. The int sum is divided with
                // truncation, e.g. 1000 over 4 samples gives 250.
                if (runList.size() >= 2) {
                    int averageDurationSum = 0;
                    // average duration of a job over the recent 7 runs
                    int runCount = job.getStatistics().getRunCount();
                    int start = (runList.size() > 7 ? runList.size() - 7 : (runCount <= 7 ? 1 : 0));
                    int sampleCount = runList.size() - start;
                    for (int i = start, listSize = runList.size(); i < listSize; i++) {
                        JobSummaryObservation obs = runList.get(i);
                        averageDurationSum += obs.getDuration();
                    }
                    dto.setAverageDurationMs(averageDurationSum / sampleCount).setAverageDurationSampleCount(sampleCount);
                }
            }
            JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class)
                    .get(job.getHvType());
            // The integration records the transporters this job uses, taking the current run into
            // account.
            integration.collectUsedTransporters(job, context, currentRun);
            // Backup and file-level jobs get storage sizes, backup counts and the integration's
            // extra backup counts. Backup copy and tape backup recovery get storage info only.
            // Tape VM recovery uses storage info when it recovers to a repository. Site recovery
            // adds nothing, and every other type, replication included, goes to the integration's
            // collect.
            switch (job.getType()) {
                case FILE_LEVEL:
                case BACKUP: {
                    processBackupStorageInfo(context, dto, job);
                    processExtraBackupInfo(integration, dto, job);
                    break;
                }
                case BACKUP_COPY: {
                    processBackupStorageInfo(context, dto, job);
                    break;
                }
                case REPLICATION: {
                    dto.setFromBackup(jobService.isReplicationFromBackup(job));
                    integration.collect(job, dto, context);
                    break;
                }
                case RECOVERY_VMS_FROM_TAPE: {
                    if (job.isRecoveryTapeBackupToRepository()) {
                        processBackupStorageInfo(context, dto, job);
                    } else {
                        integration.collect(job, dto, context);
                    }
                    break;
                }
                case RECOVERY_BACKUPS_FROM_TAPE: {
                    processBackupStorageInfo(context, dto, job);
                    break;
                }
                case SITE_RECOVERY:
                    break;
                default: {
                    integration.collect(job, dto, context);
                    break;
                }
            }

            dto.setTargetStorageType(targetStorageType);
            // Written again after the type branch, so any template count the integration stored is
            // replaced by the source-object count.
            dto.setVmTemplateCount(sourceObjectCount.getVmTemplateCount());
            dto.setJobSameTypeCount(sameJobTypeCount);
            return dto;
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * One DTO per action, in the job's list order. The integration of each action's own hypervisor
     * type, not the job's, fills the action-specific details.
     */
    private void addSiteRecoveryActions(JobInfoDto dto, Job job) {
        List<SiteRecoveryAction> actions = job.getActions();
        List<SiteRecoveryActionInfoDto> actionDtos = new ArrayList<>(actions.size());
        for (SiteRecoveryAction action : actions) {
            SiteRecoveryActionDto.WAITING_BEHAVIOR waitingBehavior = DtoHelperService.convertTo(SiteRecoveryActionDto
                    .WAITING_BEHAVIOR.class, action.getWaitingBehavior());
            SiteRecoveryActionDto.ACTION_MODE actionMode = DtoHelperService.convertTo(SiteRecoveryActionDto
                    .ACTION_MODE.class, action.getActionMode());
            SiteRecoveryActionDto.ERROR_HANDLING_MODE errorHandlingMode = DtoHelperService.convertTo
                    (SiteRecoveryActionDto
                            .ERROR_HANDLING_MODE.class, action.getErrorHandlingMode());
            SiteRecoveryActionInfoDto actionDto = (SiteRecoveryActionInfoDto) new SiteRecoveryActionInfoDto()
                    .setId(action.getId())
                    .setUuid(action.getUuid()).
                            setType(DtoHelperService.convertTo(SiteRecoveryActionDto.TYPE.class, action.getType()))
                    .setEnabled(action.getEnabled()).setActionMode(actionMode).setWaitingBehavior(waitingBehavior)
                    .setErrorHandlingMode(errorHandlingMode).setPosition(action.getPosition());
            JobManagementIntegration integration = integrationLocatorService
                    .getIntegrations(JobManagementIntegration.class).get(action.getHvType());
            integration.createSiteRecoveryActionDetailsDto(action, actionDto);
            actionDtos.add(actionDto);
        }
        dto.setActions(actionDtos);
    }

    /**
     * Lists the current run's site-recovery action executions without counting their states.
     */
    private void updateSiteRecoveryCurrentRunInfo(JobInfoDto dto, JobExecution currentRun) throws Exception {
        List<SiteRecoveryActionExecutionInfo> crActionExecutions = collectActionExecutions(currentRun);
        dto.setCrActionExecutions(crActionExecutions);
    }

    /**
     * Lists the last run's action executions and counts them by state. Any state other than the
     * four handled ones throws FeatureNotSupportedException, which collect wraps, failing the
     * whole summary.
     */
    private void updateSiteRecoveryLastRunInfo(JobInfoDto dto, JobExecution currentRun, JobExecution lastRun) throws
            Exception {
        List<SiteRecoveryActionExecutionInfo> lrActionExecutions = collectActionExecutions(lastRun);
        dto.setLrActionExecutions(lrActionExecutions);
        int countActionSucceed = 0, countActionFailed = 0, countActionSkipped = 0, countActionStopped = 0;
        for (SiteRecoveryActionExecutionInfo actionExecution : lrActionExecutions) {
            switch (actionExecution.getState()) {
                case SUCCEEDED:
                    countActionSucceed++;
                    break;
                case FAILED:
                    countActionFailed++;
                    break;
                case SKIPPED:
                    countActionSkipped++;
                    break;
                case STOPPED:
                    countActionStopped++;
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        dto.setLrActionSucceed(countActionSucceed).setLrActionFailed(countActionFailed).
                setLrActionSkipped(countActionSkipped).setLrActionStopped(countActionStopped);
    }

    /**
     * Adjusts a non-final status only when nothing is running. FAILED gives RED, and STOPPED or
     * SKIPPED give YELLOW; other states, and all VM counts, leave it unchanged.
     */
    private GroupInfoDto.STATUS getJobStatusForSiteRecovery(GroupInfoDto.STATUS status, JobExecution currentRun,
            JobExecution lastRun) {
        if (!status.isFinal() && currentRun == null) {
            if (JobExecution.STATE.FAILED.equals(lastRun.getState())) {
                status = GroupInfoDto.STATUS.RED;
            } else if (JobExecution.STATE.STOPPED.equals(lastRun.getState()) || JobExecution.STATE.SKIPPED.equals
                    (lastRun.getState())) {
                status = GroupInfoDto.STATUS.YELLOW;
            }
        }
        return status;
    }

    /**
     * Marks an object row as storage-snapshot backup when its source is a VM that resolves to a
     * non-template VmTemplateAware item and the passed run used that method. A null run or any
     * other source leaves the row unchanged.
     */
    private void updateJobObjectBackupSnapshotMode(JobExecution jobExecution, String sourceVid, JobObjectInfoDto joDto) {
        if (InventoryTypeService.isVm(sourceVid)) {
            Identifiable vm = InventoryUtils.get(gr, sourceVid);
            if (vm instanceof VmTemplateAware && isStorageSnapshotBackupMode(jobExecution, (VmTemplateAware) vm)) {
                joDto.setBackupMethodMode(ApiConstants.BACKUP_METHOD_MODE.STORAGE_SNAPSHOT);
            }
        }
    }

    /**
     * Package-private so it can be called directly. It returns false for a null run, a null VM or
     * a template.
     */
    boolean isStorageSnapshotBackupMode(JobExecution jobExecution, VmTemplateAware vm) {
        if (jobExecution != null && vm != null && !vm.isVmTemplate()) {
            return JobExecution.BACKUP_METHOD_MODE.STORAGE_SNAPSHOT.equals(jobExecution.getBackupMethodMode());
        }
        return false;
    }

    /**
     * Keeps the first execution the service returns for each action uuid and skips later ones with
     * the same uuid. Each kept action carries all of its item executions.
     */
    private List<SiteRecoveryActionExecutionInfo> collectActionExecutions(JobExecution jobExecution) throws
            SiteRecoveryActionExecutionServiceException, SiteRecoveryActionItemExecutionServiceException {
        List<SiteRecoveryActionExecutionInfo> actionExecutions = new ArrayList<>();
        List<SiteRecoveryActionExecution> siteRecoveryActionExecutions = siteRecoveryActionExecutionService
                .getByJobExecution(jobExecution);
        HashSet<String> processUuids = new HashSet<>();
        for (SiteRecoveryActionExecution actionExecution : siteRecoveryActionExecutions) {
            String actionUuid = actionExecution.getActionUuid();
            if (processUuids.contains(actionUuid)) {
                continue;
            }
            processUuids.add(actionUuid);
            SiteRecoveryActionExecutionInfo siteRecoveryActionExecutionInfo = new SiteRecoveryActionExecutionInfo()
                    .setActionUuid(actionUuid).setActionPosition(actionExecution.getActionPosition())
                    .setActionType(DtoHelperService.convertTo(SiteRecoveryActionDto.TYPE.class, actionExecution
                            .getActionType()))
                    .setState(DtoHelperService.convertTo(SiteRecoveryActionExecutionInfo.STATE.class,
                            actionExecution.getState()))
                    .setProgress(actionExecution.getProgress()).setStarted(actionExecution.getStarted())
                    .setFinished(actionExecution.getFinished());
            List<SiteRecoveryActionItemExecution> actionItemExecutions = siteRecoveryActionItemExecutionService
                    .getBySiteRecoveryActionExecution(actionExecution);
            List<SiteRecoveryActionItemExecutionInfo> actionItemExecutionInfos = new ArrayList<>(actionItemExecutions
                    .size());
            for (SiteRecoveryActionItemExecution actionItemExecution : actionItemExecutions) {
                SiteRecoveryActionItemExecutionInfo actionItemExecutionInfo = new SiteRecoveryActionItemExecutionInfo
                        ().setItemVid(actionItemExecution.getItemVid()).setItemName(actionItemExecution.getItemName())
                        .setPosition(actionItemExecution.getPosition()).setState(DtoHelperService.convertTo
                                (SiteRecoveryActionItemExecutionInfo.STATE.class, actionItemExecution.getState()))
                        .setProgress(actionItemExecution.getProgress()).setStarted(actionItemExecution.getStarted())
                        .setFinished(actionItemExecution.getFinished());
                actionItemExecutionInfos.add(actionItemExecutionInfo);
            }
            siteRecoveryActionExecutionInfo.setActionItemExecutions(actionItemExecutionInfos);
            actionExecutions.add(siteRecoveryActionExecutionInfo);
        }
        return actionExecutions;
    }

    /**
     * Sums source sizes and disk counts over the job's source objects, records their current
     * target storages in the context, and counts backup objects by hypervisor and source type,
     * separately for those with a root disk.
     */
    private void processBackupStorageInfo(SummaryContext context, JobInfoDto dto, Job job) throws
            BackupServiceException {
        Job.TYPE jobType = job.getType();
        int diskCount = 0;
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> jobHvTypeBackupCount = new
                LinkedHashMap<>(3);
        Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> jobHvTypeBackupHasRootDiskCount
                = new LinkedHashMap<>(3);
        List<SourceObjectFields> sourceObjectFieldList = jobSummaryDao.getSourceObjectFields(job);
        List<BackupObjectFields1> backupObjectFieldList = null;
        // For backup copy, backup object fields are fetched for all source vids in one call and
        // read by the same index as the source rows. The service must therefore return a list
        // aligned with sourceVids, possibly containing null entries.
        if (jobType == Job.TYPE.BACKUP_COPY) {
            List<String> sourceVids = sourceObjectFieldList.stream().map(SourceObjectFields::getSourceVid).
                    collect(Collectors.toList());
            backupObjectFieldList = backupService.getBackupObjectFields1(sourceVids);
        }
        for (int i = 0; i < sourceObjectFieldList.size(); i++) {
            SourceObjectFields sourceObjectFields = sourceObjectFieldList.get(i);
            System.currentTimeMillis();
            String vid = sourceObjectFields.getVid();
            String sourceVid = sourceObjectFields.getSourceVid();
            String targetVid = sourceObjectFields.getTargetVid();
            String savepointVid = sourceObjectFields.getSavepointVid();
            String targetStorageCurrentVid = sourceObjectFields.getTargetStorageCurrentVid();
            long sourceObjectCapacityKb = 0, sourceObjectAllocatedKb = 0;
            int sourceObjectDiskCount = 0;
            if (jobType == Job.TYPE.BACKUP_COPY) {
                BackupObjectFields1 backupObjectFields = backupObjectFieldList.get(i);
                if (backupObjectFields != null) {
                    sourceObjectCapacityKb = backupObjectFields.getCapacityKb();
                    sourceObjectAllocatedKb = backupObjectFields.getConsumedKb();
                }
            } else if (jobType == Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE) {
                // Tape backup recovery reports NO_DATA for both sizes and adds no disks.
                sourceObjectCapacityKb = CommonConstants.NO_DATA;
                sourceObjectAllocatedKb = CommonConstants.NO_DATA;
            } else {
                // Other types read capacity, allocated size and disk count of the marked
                // components from the object summary service.
                GetMarkedComponentsInfoResponse response = jobObjectSummaryService.getMarkedComponentsInfo(vid, sourceVid,
                        targetVid, savepointVid, job.getType());
                sourceObjectCapacityKb = response.getCapacityInKb();
                sourceObjectAllocatedKb = response.getAllocatedInKb();
                sourceObjectDiskCount = response.getDiskCount();
            }
            dto.incSourcesSize(sourceObjectCapacityKb);
            dto.incSourcesAllocatedSize(sourceObjectAllocatedKb);
            diskCount += sourceObjectDiskCount;
            context.accountStorage(targetStorageCurrentVid);

            // Only targets that are backup vids and still resolve are counted, under their own
            // hypervisor and source type.
            if (InventoryTypeService.isBackup(targetVid)) {
                BackupObject bo = (BackupObject) InventoryUtils.get(gr, targetVid);
                if (bo != null) {
                    ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class, bo.
                            getHvType());
                    ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType = DtoHelperService.
                            convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType());
                    increaseBackupCount(jobHvTypeBackupCount, hvType, sourceType);
                    if (bo.hasRootDisk()) {
                        increaseBackupCount(jobHvTypeBackupHasRootDiskCount, hvType, sourceType);
                    }
                }
            }
        }
        dto.setHvTypeBackupCount(jobHvTypeBackupCount).
                setHvTypeBackupHasRootDiskCount(jobHvTypeBackupHasRootDiskCount).
                setDiskCount(diskCount);
    }

    /**
     * Increments a two-level count map, creating the inner map when needed. Example: starting
     * empty, (H, VM) twice and then (H, FILE) once give {H: {VM: 2, FILE: 1}}.
     */
    private static void increaseBackupCount(Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>>
                                                    jobHvTypeBackupCount, ApiConstants.HvType hvType, final ApiConstants
            .BACKUP_OBJECT_SOURCE_TYPE sourceType) {
        Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> currentBackupBySourceType =
                jobHvTypeBackupCount.get(hvType);
        if (currentBackupBySourceType == null) {
            jobHvTypeBackupCount.put(hvType, new HashMap<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>() {{
                put(sourceType, 1);
            }});
        } else {
            currentBackupBySourceType.compute(sourceType, (k, total) -> total == null ? 1 : total + 1);
        }
    }

    /**
     * Adds the custom backups counted by the integration for the job's hypervisor type to the
     * counts built by processBackupStorageInfo, which must run first because the counts are read
     * back from the DTO. Without existing counts for that type, the extra map is stored as it is.
     * Where both have a count for a source type, the two are summed, e.g. {VM: 3} and {VM: 2} give
     * {VM: 5}.
     */
    private void processExtraBackupInfo(JobSummaryIntegration integration, JobInfoDto dto, Job job)
            throws JobSummaryServiceException {
        try {
            ApiConstants.HvType hvType = DtoHelperService.convertTo(ApiConstants.HvType.class, job.getHvType());
            Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> extraBackup =
                    integration.countCustomBackups(CollectionUtils.arl(job));
            Map<ApiConstants.HvType, Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer>> hvTypeBackup = dto
                    .getHvTypeBackupCount();
            Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> currentBackup = hvTypeBackup.get(hvType);
            if (currentBackup == null || extraBackup == null) {
                if (extraBackup != null) {
                    hvTypeBackup.put(hvType, extraBackup);
                }
            } else {
                for (ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType : extraBackup.keySet()) {
                    Integer extraBackupCount = extraBackup.get(sourceType);
                    Integer currentBackupCount = currentBackup.get(sourceType);
                    if (extraBackupCount == null || currentBackupCount == null) {
                        if (extraBackupCount != null) {
                            hvTypeBackup.put(hvType, extraBackup);
                        }
                    } else {
                        currentBackup.put(sourceType, currentBackupCount + extraBackupCount);
                        hvTypeBackup.put(hvType, currentBackup);
                    }
                }
            }
            dto.setHvTypeBackupCount(hvTypeBackup);
        } catch (JobSummaryServiceException e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Maps a finished execution state to a summary state. Any other state falls through to
     * RUNNING.
     */
    private JobInfoDto.STATE convertTerminalState(JobExecution.STATE state) {
        switch (state) {
            case STOPPED: {
                return JobInfoDto.STATE.STOPPED;
            }
            case FAILED: {
                return JobInfoDto.STATE.FAILED;
            }
            case SUCCEEDED: {
                return JobInfoDto.STATE.OK;
            }
            case SKIPPED: {
                return JobInfoDto.STATE.SKIPPED;
            }
            default: {
                return JobInfoDto.STATE.RUNNING; // non-terminal state treated as "running"
            }
        }
    }

    /**
     * Builds one object row from the source object and its current and last step. It fills the
     * current and last run fields, waiting info, backup type, source and target names and power
     * states, the screenshot path, the verification and flash boot states, and the integration's
     * source type.
     */
    private JobObjectInfoDto createJobObjectDto(Job job, SourceObject sourceObject, JobExecution currentRun,
            JobExecutionStep crStep, JobExecutionStep lrStep, boolean hasEnabledSchedules)
            throws RepositoryServiceException, JobExecutionStepServiceException {
        JobObjectInfoDto joDto = new JobObjectInfoDto().setId(sourceObject.getId()).setVid(InventoryTypeService
                .toVid(sourceObject));
        // Real-time replication rows also get the RPO and the step state.
        if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
            updateRealtimeReplicationJobFields(joDto, (JobObject) sourceObject, crStep, lrStep);
        }
        if (crStep != null) { // we have step in currently running job
            String crActionName = null;
            boolean includedInJobRun = false;
            if (currentRun != null) {
                // A failure to read the action name goes to the alerter and leaves the name null,
                // so one row does not abort the summary.
                try {
                    crActionName = jobExecutionService.getCurrentActionName(job);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                String[] sourceVids = currentRun.getSourceVids();
                // A run with a null source list counts as including every object. Otherwise only
                // source vids in its list are marked as included.
                if (sourceVids == null || Arrays.asList(sourceVids).contains(crStep.getSourceVid())) {
                    includedInJobRun = true;
                }
            }
            joDto.setCrState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_STATE.class, crStep.getState())).
                    setCrProgress(crStep.getProgress()).
                    setCrProcessedItem(crStep.getProcessedItem()).
                    setCrNewProcessedItem(crStep.getNewProcessedItem()).
                    setCrTransporterModes(DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class,
                            crStep.getTransporterModes())).
                    setCrSpeed(crStep.getSpeed()).
                    setCrDataTransferredUncompressed(crStep.getDataTransferredUncompressed()).
                    setCrDuration(crStep.getDuration()).setCrTotalDuration(crStep.getTotalDuration()).
                    setCrBandwidthLimit(crStep.getBandwidthLimit()).
                    setCrNewProcessedItem(crStep.getNewProcessedItem()).
                    setCrActionName(crActionName).
                    setIncludedInJobRun(includedInJobRun);
            if (JobExecutionStep.STATE.WAITING == crStep.getState() && crStep.getWaitingReason() != null) {
                joDto.setWaitingReason(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_WAITING_REASON.class,
                        crStep.getWaitingReason()));
                // Except while waiting for a busy drive, the row names a cartridge. For backup
                // copy to tape it is the last cartridge of the target backup object. For tape
                // recovery it is the cartridge the step waits for, or an empty name when that
                // cannot be found.
                if (JobExecutionStep.WAITING_REASON.DRIVE_BUSY != crStep.getWaitingReason()) {
                    if (job.isBackupCopyToTape()) {
                        BackupObject targetBo = sourceObject.getTargetVid() == null ? null : (BackupObject)
                                InventoryUtils.get(gr, sourceObject.getTargetVid());
                        if (targetBo != null) {
                            joDto.setWaitingForVid(crStep.getWaitingForVid());
                            joDto.setWaitingFor(tapeCartridgeService.getLastCartridgeByBo(targetBo).getName());
                        }
                    } else if (sourceObject.getJob().isRecoveryTapeBackup()) {
                        TapeCartridge waitingFor = InventoryUtils.get(gr, crStep.getWaitingForVid());
                        joDto.setWaitingForVid(crStep.getWaitingForVid());
                        joDto.setWaitingFor(waitingFor != null ? waitingFor.getName() : "");
                    }

                }
            }
            if (crStep.getStartedWaiting() != null) {
                // Remaining time is the timeout minus the time already waited, clamped at 0.
                // Example: a 600000 ms timeout after 200000 ms of waiting leaves 400000. After
                // 700000 ms it would be -100000, which becomes 0.
                joDto.setRemainWaitingTime(crStep.getWaitingTimeout() - (new DateTime().getMillis() - crStep
                        .getStartedWaiting().getMillis()));
                if (joDto.getRemainWaitingTime() < 0) {
                    joDto.setRemainWaitingTime(0L);
                }
            }
        } else {
            // no step in currently running job
            joDto.
                    setCrState(hasEnabledSchedules ? ApiConstants.JOB_OBJECT_STATE.SCHEDULED : ApiConstants.JOB_OBJECT_STATE.DEMAND).
                    setCrProgress(CommonConstants.PROGRESS_10000).setCrDuration(0L).setCrBandwidthLimit(0L).
                    setCrSpeed(0L).setCrDataTransferredUncompressed(0L);
        }
        if (lrStep != null) {
            ApiConstants.BACKUP_TYPE lrBackupType = null;
            // A full or incremental label is shown only for backup-like jobs. The job must also be
            // of the ORACLERMAN hypervisor type, target tape, or write to a repository that does
            // incremental backups with full backups. A null full-backup flag on the step keeps the
            // label null.
            if (Job.TYPE.BACKUP == job.getType() || Job.TYPE.BACKUP_COPY == job.getType() || Job.TYPE
                    .RECOVERY_BACKUPS_FROM_TAPE == job.getType() || Job.TYPE.FILE_LEVEL == job.getType()) {
                boolean hasBackupType = false;
                if (CommonConstants.HvType.ORACLERMAN == job.getHvType()) {
                    hasBackupType = true;
                } else if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
                    hasBackupType = true;
                } else {
                    String storageVid = sourceObject.getTargetStorageVid();
                    if (InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, storageVid)) {
                        if (backupService.isIncrementalWithFullBackup(InventoryTypeService.getIdFromVid(storageVid))) {
                            hasBackupType = true;
                        }
                    }
                }
                if (hasBackupType) {
                    lrBackupType = lrStep.getFullBackup() == null ? null : (lrStep.getFullBackup() ? ApiConstants
                            .BACKUP_TYPE.FULL : ApiConstants.BACKUP_TYPE.INCREMENTAL);

                }
            }
            if (lrStep.getSkippedItemsCount() != null) {
                joDto.setLrSkippedItems(lrStep.getSkippedItemsCount());
            }
            joDto.setLrStepVid(InventoryTypeService.toVid(lrStep)).
                    setLrState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_STATE.class, lrStep.getState())).
                    setLrSpeed(lrStep.getSpeed()).
                    setLrDataTransferredUncompressed(lrStep.getDataTransferredUncompressed()).
                    setLrDuration(lrStep.getDuration()).setLrTotalDuration(lrStep.getTotalDuration()).
                    setLrBackupType(lrBackupType).setLrBandwidthLimit(lrStep.getBandwidthLimit()).
                    setLrTransporterModes(DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class,
                            lrStep.getTransporterModes()));
        } else {
            // no step in last job run
            joDto.setLrState(null);
        }
        // When the source no longer resolves, the row shows its vid as the name and an UNKNOWN
        // power state.
        Identifiable jobSourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (jobSourceItem == null) {
            joDto.setSourceName(sourceObject.getSourceVid()).setSourcePowerState(ApiConstants.JOB_OBJECT_POWER_STATE
                    .UNKNOWN);
        } else {
            if (jobSourceItem instanceof VmSummaryProvider) {
                VmSummaryProvider.POWER_STATE powerState = ((VmSummaryProvider) jobSourceItem).getPowerState();
                joDto.setSourcePowerState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class,
                        powerState));
            }
            joDto.setSourceName(jobSourceItem.getName()).setSourceSubType(InventoryTypeService.getSubType
                    (jobSourceItem));
        }
        joDto.setSourceVid(sourceObject.getSourceVid()).setTargetVid(sourceObject.getTargetVid());

        Identifiable jobTargetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (jobTargetItem != null) {
            joDto.setTargetName(jobTargetItem.getName()).setTargetSubType(InventoryTypeService.getSubType
                    (jobTargetItem));
            if (jobTargetItem instanceof VmSummaryProvider) {
                VmSummaryProvider.POWER_STATE powerState = ((VmSummaryProvider) jobTargetItem).getPowerState();
                joDto.setTargetPowerState(DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_POWER_STATE.class,
                        powerState));
            }
            // For tape targets the row tells whether a complete savepoint exists. A lookup failure
            // is only reported to the alerter.
            if (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType()) {
                try {
                    joDto.setHasCompletedSavepoint(tapeBackupService.hasCompleteSavepoint((BackupObject)
                            jobTargetItem));
                } catch (TapeBackupServiceException e) {
                    alerter.error(e);
                }
            }
        } else {
            // Without a resolvable target, the stored target name is used. If there is none, a
            // name is generated from the job type, the naming type and the source name, which is
            // empty when the source is gone.
            String targetName = sourceObject.getTargetName();
            if (targetName == null) {
                targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions()
                        .getNamingType(), jobSourceItem == null ? "" : jobSourceItem.getName(), sourceObject
                        .getTargetName());
            }
            joDto.setTargetName(targetName);
        }
        String screenshotName = lrStep == null ? null : lrStep.getVerificationScreenshotName();
        joDto.setScreenshotName(screenshotName);
        if (!StringUtils.isEmpty(screenshotName)) {
            String tid;
            // The tenant id is the remote tenant's uuid when DownloadUtils reports a remote-MSP
            // request, otherwise the local tenant identifier.
            if (DownloadUtils.isRequestFromRemoteMsp()) {
                tid = DownloadUtils.getRemoteTenantUuid();
            } else {
                tid = MultitenancyInfoService.getTenantIdentifier();
            }
            String screenshotPath = CommonUtils.userdataToWebPath2(tid, "screenshot-data", joDto.getScreenshotName());
            joDto.setScreenshotPath(screenshotPath);
        }
        // Rows without a last step show WAITING for verification, and rows without runtime info
        // show WAITING for flash boot.
        joDto.setVerificationState(lrStep == null ? ApiConstants.VM_VERIFICATION_STATE.WAITING
                : DtoHelperService.convertTo(ApiConstants.VM_VERIFICATION_STATE.class, lrStep
                .getVerificationState()));
        JobObjectRuntimeInfo jobObjectRuntimeInfo = sourceObject.getJobObjectRuntimeInfo();
        joDto.setFlashBootState(jobObjectRuntimeInfo == null ? ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE.WAITING
                : DtoHelperService.convertTo(ApiConstants.JOB_OBJECT_FLASH_BOOT_STATE.class, jobObjectRuntimeInfo
                .getStatus()));

        JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class)
                .get(job.getHvType());
        joDto.setSourceType(integration.getSourceType(sourceObject)).setLastFullFailed(jobExecutionStepService
                .checkLastFullFailed(job, sourceObject.getSourceVid()));
        return joDto;
    }

    /**
     * The RPO is -1 when the target VM is missing or has no RPO. The step state comes from the
     * current step when it has one, else from the last step, else it is left unset.
     */
    private void updateRealtimeReplicationJobFields(JobObjectInfoDto joDto, JobObject jobObject, JobExecutionStep crStep,
            JobExecutionStep lrStep) {
        RealtimeReplicationAware targetVm = InventoryUtils.get(gr, jobObject.getTargetVid());
        int rpoValue = targetVm != null && targetVm.getRpo() != null ? targetVm.getRpo() : -1;
        joDto.setCrRpoValue(rpoValue);
        joDto.setRpoType(ApiConstants.RECOVERY_POINT_OBJECTIVE_TYPE.SECOND);
        if (crStep != null && crStep.getState() != null) {
            joDto.setJobExecutionStepState(DtoHelperService.convertTo(ApiConstants.JOB_EXECUTION_STEP_STATE.class,
                    crStep.getState()));
        } else if (lrStep != null && lrStep.getState() != null) {
            joDto.setJobExecutionStepState(DtoHelperService.convertTo(ApiConstants.JOB_EXECUTION_STEP_STATE.class,
                    lrStep.getState()));
        }
    }

    /**
     * Merges three id sets into one DTO per transporter, keyed by id. Later passes only raise
     * flags on an existing entry. Example: source {0, 5}, target {5, 7} and proxy {7} give an auto
     * entry, host 5 as source and target, and host 7 as target and proxy. Ids whose host is gone
     * are dropped, and the output follows HashMap order.
     */
    private Collection<TransporterInfoDto> resolveTransporters(Set<Long> usedSourceTransporterIds,
                                                               Set<Long> usedTargetTransporterIds, Set<Long> usedProxyTransporterIds) {
        Map<Long, TransporterInfoDto> transporterDtos = new HashMap<>(4);
        for (Long id : usedSourceTransporterIds) {
            TransporterInfoDto dto = null;
            // Id 0 becomes an auto entry without a host lookup.
            if (id == 0) {
                dto = new TransporterInfoDto().setAuto(true);
            } else {
                TransporterHost th = gr.get(TransporterHost.class, id);
                if (th != null) {
                    dto = wrapTransporter(th);
                    dto.setUsedAsSource(true);
                }
            }
            if (dto != null) {
                transporterDtos.put(id, dto);
            }
        }
        for (Long id : usedTargetTransporterIds) {
            TransporterInfoDto dto = transporterDtos.get(id);
            if (dto != null) {
                dto.setUsedAsTarget(true);
            } else {
                if (id == 0) {
                    dto = new TransporterInfoDto().setAuto(true);
                } else {
                    TransporterHost th = gr.get(TransporterHost.class, id);
                    if (th != null) {
                        dto = wrapTransporter(th);
                        dto.setUsedAsTarget(true);
                    }
                }
                if (dto != null) {
                    transporterDtos.put(id, dto);
                }
            }
        }
        // Proxy ids either flag an existing entry or add the host found by that id.
        for (Long id : usedProxyTransporterIds) {
            TransporterInfoDto dto = transporterDtos.get(id);
            if (dto != null) {
                dto.setUsedAsProxy(true);
            } else {
                TransporterHost th = gr.get(TransporterHost.class, id);
                if (th != null) {
                    dto = wrapTransporter(th);
                    dto.setUsedAsProxy(true);
                }
                if (dto != null) {
                    transporterDtos.put(id, dto);
                }
            }
        }
        return transporterDtos.values();
    }

    /**
     * The current load is 0 when the transporter's load response is not valid.
     */
    private TransporterInfoDto wrapTransporter(TransporterHost th) {
        TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
        return new TransporterInfoDto().setVid(InventoryTypeService.toVid(th)).setName(th.getName()).
                setAuto(false).setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState())).
                setMaxLoadFactor(th.getLoadFactor()).setCurrentTotalLoad(response.isValid() ? response
                .getCurrentLoad() : 0);
    }

    /**
     * Only vids that resolve to a Storage become DTOs. Other items and missing vids are skipped,
     * so the result can be shorter than the set.
     */
    private Collection<StorageInfoDto> resolveStorage(Set<String> usedStorageVids) {
        List<StorageInfoDto> storageDtos = new ArrayList<>(usedStorageVids.size());
        for (String storageVid : usedStorageVids) {
            Identifiable storageIdentifiable = InventoryUtils.get(gr, storageVid);
            if (storageIdentifiable != null) {
                if (storageIdentifiable instanceof Storage) {
                    Storage storage = (Storage) storageIdentifiable;
                    StorageInfoDto dto = new StorageInfoDto().setVid(storageVid).setName(storage.getName()).
                            setFree(storage.getFreeSpace()).setSize(storage.getCapacity()).
                            setInfiniteSize(!storage.hasCapacity()).setUsed(storage.getAllocated()).
                            setOnline(storage.isOnline()).setState(DtoHelperService.convertTo(ApiConstants.STATE
                                    .class, storage.getState())).
                            setType(storage.getTypeName()).setLocation(storage.getLocationName());
                    storageDtos.add(dto);
                }
            }
        }
        return storageDtos;
    }

    /**
     * Adds the jobs of every group that lies below targetGroup, found by walking each group's
     * parent chain. With a null target, only top-level groups count. The null-group bucket is
     * skipped, and every other key must resolve to a group.
     */
    private void collectJobs(Group targetGroup, Map<Long, List<JobInfoDto>> groupToJobs, List<JobInfoDto> childJobs) {
        for (Long groupId : groupToJobs.keySet()) {
            if (groupId == null) {
                continue;
            }
            Group group = gr.get(Group.class, groupId);
            boolean isGroupUnderTarget = group.getGroup() == null && targetGroup == null;
            if (targetGroup != null) {
                Group parent = group.getGroup();
                Set<Long> checkedGroups = new HashSet<>(5);
                // The walk stops at the target, at the top, or when a parent's parent was already
                // visited, so a cyclic parent chain cannot loop forever.
                while (parent != null) {
                    if (parent.getId().equals(targetGroup.getId())) {
                        isGroupUnderTarget = true;
                        break;
                    } else {
                        checkedGroups.add(parent.getId());
                        if (parent.getGroup() != null && checkedGroups.contains(parent.getGroup().getId())) {
                            break;
                        }
                    }
                    parent = parent.getGroup();
                }
            }
            if (isGroupUnderTarget) {
                childJobs.addAll(groupToJobs.get(group.getId()));
            }
        }
    }

    /**
     * Treats index 0 as the newest execution. A terminal newest run becomes the last run and there
     * is no current run. Otherwise the newest run is current unless it was just created, and the
     * second one, when present, is the last run.
     */
    private Pair<JobExecution, JobExecution> getTwoLastExecutions(Job job) throws JobExecutionServiceException {
        List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutionsWithSkipped(job);
        JobExecution lastRun = null;
        JobExecution currentRun = null;
        if (!jobExecutions.isEmpty()) {
            JobExecution current = jobExecutions.get(0);
            boolean isCurrentTerminal = JobExecution.STATE.isTerminal(current.getState());
            boolean isCurrentJustCreated = JobExecution.STATE.isJustCreated(current.getState());
            if (isCurrentTerminal) {
                currentRun = null;
                lastRun = current;
            } else {
                currentRun = isCurrentJustCreated ? null : current;
                lastRun = jobExecutions.size() == 2 ? jobExecutions.get(1) : null;
            }
        }
        return new ImmutablePair<>(currentRun, lastRun);

    }

    /**
     * Removes jobs whose type the user may not view. An empty list, or an authentication that is
     * not a UserAuthenticationToken, returns the jobs unchanged.
     */
    private List<Job> filterJobsByPermissions(List<Job> jobs) {
        if (CollectionUtils.isNullOrEmpty(jobs)) {
            return jobs;
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (!(authentication instanceof UserAuthenticationToken)) {
            return jobs;
        }
        UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
        return jobs.stream().filter(j -> JobSecurityCheckService.hasView(auth, j.getType())).collect(Collectors.toList());
    }

    /**
     * Walks repositories, their backup objects and their savepoints through nested callbacks and
     * builds a three-level response. Repositories and objects are listed even when all their
     * savepoints are filtered out.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListSavepointsResponse listSavepoints(final ListSavepointsRequest request) throws JobSummaryServiceException {
        try {
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            final boolean includeExpiredSavepoints = request.isIncludeExpiredSavepoints();
            final ListSavepointsResponse response = new ListSavepointsResponse().setBackupRepositories(new ArrayList<>());
            backupService.getAvailableRepositories(repository -> {
                final BackupRepository backupRepository = repository;
                final ListSavepointsResponse.BackupRepositoryInfo backupRepositoryInfo = new ListSavepointsResponse.BackupRepositoryInfo()
                        .setId(backupRepository.getId())
                        .setVid(InventoryTypeService.toVid(backupRepository))
                        .setName(backupRepository.getName())
                        .setBackupObjects(new ArrayList<>(256));

                response.getBackupRepositories().add(backupRepositoryInfo);

                try {
                    backupService.getByRepository(backupRepository, object -> {
                        final BackupObject backupObject = object;
                        final ListSavepointsResponse.BackupObjectInfo backupObjectInfo = new ListSavepointsResponse.BackupObjectInfo()
                                .setId(backupObject.getId())
                                .setVid(InventoryTypeService.toVid(backupObject))
                                .setName(backupObject.getName())
                                .setSavepoints(new ArrayList<>());

                        backupRepositoryInfo.getBackupObjects().add(backupObjectInfo);

                        try {
                            backupService.getByBackupObject(backupObject, savepointItem -> {
                                final Savepoint savepoint = savepointItem;

                                // Unless expired savepoints are requested, savepoints whose
                                // expiration date is before now are skipped. A null expiration
                                // date keeps the savepoint.
                                if (!includeExpiredSavepoints) {
                                    final DateTime expirationDate = savepoint.getExpirationDate();
                                    if (expirationDate != null && expirationDate.isBefore(now)) {
                                        return;
                                    }
                                }

                                final ListSavepointsResponse.SavepointInfo savepointInfo = new ListSavepointsResponse.SavepointInfo()
                                        .setId(savepoint.getId())
                                        .setVid(InventoryTypeService.toVid(savepoint))
                                        .setName(savepoint.getName())
                                        .setUuid(savepoint.getUuid())
                                        .setAdded(savepoint.getCreated() == null ? null : String.valueOf(savepoint.getCreated()))
                                        .setExpired(savepoint.getExpirationDate() == null ? null : String.valueOf(savepoint.getExpirationDate()))
                                        .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, savepoint.getType()))
                                        .setConsumed(savepoint.getConsumed())
                                        .setChecked(savepoint.getChecked() == null ? null : String.valueOf(savepoint.getChecked()))
                                        .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, savepoint.getCheckState()));

                                backupObjectInfo.getSavepoints().add(savepointInfo);
                            });
                        } catch (BackupServiceException e) {
                            // The callback cannot throw the checked exception, so it is wrapped in
                            // RuntimeException. The outer catch turns it into
                            // JobSummaryServiceException.
                            throw new RuntimeException(e);
                        }
                    });
                } catch (BackupServiceException e) {
                    throw new RuntimeException(e);
                }
            });
            return response;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Builds one entry per job, visiting jobs through the resolver's iterateAll.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListJobSavepointsResponse listJobSavepoints() {
        List<ListJobSavepointsResponse.JobInfo> jobInfoList = new ArrayList<>();
        gr.iterateAll(Job.class, item -> collectSavepointInfo(item, jobInfoList));
        return new ListJobSavepointsResponse(jobInfoList);
    }

    /**
     * Lists the job's objects together with the savepoints of each object's target. Objects whose
     * source is gone are skipped, and a missing target gives an empty savepoint list. An
     * unsupported source or target throws FeatureNotSupportedException.
     */
    private void collectSavepointInfo(Job job, List<ListJobSavepointsResponse.JobInfo> jobInfoList) {
        List<ListJobSavepointsResponse.JobObjectInfo> jobObjectInfoList = new ArrayList<>();
        List<JobObject> jobObjects = job.getObjects();
        if (jobObjects != null) {
            for (JobObject jobObject : jobObjects) {
                Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
                if (sourceItem == null) {
                    continue;
                }

                Identifiable target = InventoryUtils.get(gr, jobObject.getTargetVid());
                List<ListJobSavepointsResponse.SavepointInfo> savepointInfoList;
                if (target == null) {
                    savepointInfoList = Collections.emptyList();
                } else {
                    if (!(target instanceof HasSavepoints)) {
                        throw new FeatureNotSupportedException("unsupported target item: " + jobObject.getTargetVid());
                    }

                    List<ShortSavepointInfo> shortSavepointInfoList = null;
                    try {
                        // A failed savepoint lookup is reported to the alerter and treated as an
                        // empty list.
                        shortSavepointInfoList = savepointService.getBasicSavepointInfo(InventoryTypeService.toVid(target));
                    } catch (SavepointServiceException e) {
                        alerter.error(e);
                    }

                    if (shortSavepointInfoList != null) {
                        savepointInfoList = new ArrayList<>(shortSavepointInfoList.size());
                        for (ShortSavepointInfo info : shortSavepointInfoList) {
                            savepointInfoList.add(new ListJobSavepointsResponse.SavepointInfo(info.getVid(), info.getUuid(), info.getName(), String
                                    .valueOf(info.getHwVersion()), info.getHwUuid(), info.getCreated().toString()));
                        }

                    } else {
                        savepointInfoList = Collections.emptyList();
                    }
                }

                ListJobSavepointsResponse.JobObjectInfo jobObjectInfo;
                // For a backup object source, the hardware uuid comes from its latest savepoint,
                // which is null when that lookup fails or finds none. Hypervisor sources are
                // described by their integration.
                if (sourceItem instanceof BackupObject) {
                    Savepoint latestSp = null;
                    try {
                        latestSp = savepointService.getLatestSavepoint(InventoryTypeService.toVid(sourceItem));
                    } catch (SavepointServiceException e) {
                        alerter.error(e);
                    }
                    jobObjectInfo = new ListJobSavepointsResponse.JobObjectInfo(jobObject.getSourceVid(),
                            sourceItem.getName(), latestSp == null ? null : latestSp.getHwUuid(),
                            ((BackupObject) sourceItem).getUuid());
                } else if (!(sourceItem instanceof HypervisorTypeAware)) {
                    throw new FeatureNotSupportedException("unsupported source item: " + jobObject.getSourceVid());
                } else {
                    CommonConstants.HvType hvType = ((HypervisorTypeAware) sourceItem).getHvType();
                    JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class)
                            .get(hvType);
                    jobObjectInfo = integration.collectJobObjectInfo(sourceItem);
                }
                jobObjectInfo.setSavepointList(savepointInfoList);
                jobObjectInfoList.add(jobObjectInfo);
            }
        }

        ListJobSavepointsResponse.JobInfo jobInfo = new ListJobSavepointsResponse.JobInfo(job.getId(), job.getName(),
                DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()), DtoHelperService.convertTo(ApiConstants.HvType.class,
                job.getHvType()), jobObjectInfoList);

        jobInfoList.add(jobInfo);
    }

    /**
     * Passed straight to the processed-VMs operation bean.
     */
    public GetProcessedVmsResponse getProcessedVms(GetProcessedVmsRequest request) {
        return getProcessedVmsOperation.run(request);
    }

    /**
     * Returns one entry per day in the range ending at endTime, each listing every job seen that
     * day with its lowest speed.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<JobSpeedStatisticDto> getJobSpeedInSpecificRangeDay(int days, DateTime endTime) throws
            JobSummaryServiceException {
        try {
            List<JobSpeedStatisticDto> responseList = new ArrayList<>();
            // Example: with days 2 and endTime at 10:00:00 on day 3, the range starts at 10:00:01
            // on day 1. Bucket one is labelled 10:00:00 on day 2, and bucket two is labelled
            // endTime. Zero days gives an empty list.
            DateTime startTime = endTime.plusDays(-days).plusSeconds(1);
            List<JobSpeedInfoDto> tempList = jobSummaryDao.getJobsSpeedInfo(startTime, endTime);

            for (int i = 0; i < days; i++) {
                final DateTime start = startTime;
                final DateTime end = startTime.plusDays(1);
                List<JobSpeedInfoDto> collect = tempList.stream().filter(temp -> temp.getDate().compareTo(start) >= 0
                        && temp.getDate().compareTo(end) < 0
                ).collect(Collectors.toList());

                List<JobSpeedInfoDto> checkingList = new ArrayList<>();
                for (final JobSpeedInfoDto dto : collect) {
                    // The first record of a job opens its entry. Later records replace the speed
                    // only when they are lower, so the entry keeps the day's minimum.
                    JobSpeedInfoDto speedInfo = checkingList.stream().filter(temp -> temp.getJobId().equals(dto
                            .getJobId())).findAny().orElse(null);
                    if (speedInfo == null) {
                        speedInfo = new JobSpeedInfoDto();
                        speedInfo.setJobName(dto.getJobName());
                        speedInfo.setJobId(dto.getJobId());
                        speedInfo.setSpeed(dto.getSpeed());
                        checkingList.add(speedInfo);
                    } else if (dto.getSpeed() < speedInfo.getSpeed()) {
                        checkingList.stream().filter(temp -> temp.getJobId().equals(dto.getJobId())).forEach(temp ->
                                temp
                                        .setSpeed(dto.getSpeed()));
                    }
                }
                JobSpeedStatisticDto response = new JobSpeedStatisticDto(end.minusSeconds(1), checkingList);
                responseList.add(response);
                startTime = end;
            }
            return responseList;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Counts jobs sharing this job's hypervisor type and job type. A failure goes to the alerter
     * and the count stays 0.
     */
    private int getTotalJobSameType(Job job) {
        int sameJobTypeCount = 0;
        try {
            DataFilter filter = DataFilter.createSortedBy(JobFilter.NAME);
            DataFilterCriterion criterion = DataFilterCriterion.create(JobFilter.HV_TYPE.toString(), DataFilterCriterion
                    .TYPE.EQ).setValue(String.valueOf(job.getHvType()));
            DataFilterCriterion criterion1 = DataFilterCriterion.create(JobFilter.TYPE.toString(), DataFilterCriterion
                    .TYPE.EQ).setValue(String.valueOf(job.getType()));
            ArrayList<DataFilterCriterion> criteria = new ArrayList<>();
            criteria.add(criterion);
            criteria.add(criterion1);
            filter.setCriteria(criteria);
            sameJobTypeCount = gr.getInstanceCount(Job.class, FilterUtils
                    .convertCriteria(JobFilter.class, filter));
        } catch (Throwable t) {
            alerter.error(t);
        }
        return sameJobTypeCount;
    }

    /**
     * Returns true when the latest savepoint of any backup target uses a password id that,
     * together with the job's encryption modes, counts as changed. Targets without a savepoint are
     * skipped, and any error yields false.
     */
    private boolean isChangedEncryptionFromTargetInfo(List<JobObjectInfoDto> objects, JobOptions jobOptions) {
        try {
            for (JobObjectInfoDto object : objects) {
                final String vid = object.getTargetVid();
                if (vid != null && InventoryTypeService.isBackup(vid)) {
                    final Long lastSavepointId = savepointService.getLatestSavepointId(vid);
                    if (lastSavepointId == null) {
                        continue;
                    }
                    final SavepointEncryptionOptions spOptions = gr.getSingleByAttribute(
                            SavepointEncryptionOptions.class, null, "savepointId",
                            lastSavepointId);
                    final EncryptionContext encryptionContext = new EncryptionContext(DtoHelperService.convertTo(
                        ApiConstants.BACKUP_ENCRYPTION.class, jobOptions.getBackupEncryptionMode()),
                        DtoHelperService.convertTo(ApiConstants.BACKUP_ENCRYPTION.class,
                            jobOptions.getPreviousBackupEncryptionMode()),
                        spOptions != null ? spOptions.getPasswordId() : null,
                        jobOptions.getEncryptionPasswordId());
                    final boolean isChangedEncryption = savepointEncryptionOptionsService
                        .isChangedEncryptionInfo(encryptionContext);
                    if (isChangedEncryption) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Loads the job list from the DAO and adds the live speed to running jobs that support it. A
     * failed speed lookup leaves that job's speed unset.
     */
    @Transactional(readOnly = true)
    public GetJobListResponse getListJobs(GetJobListRequest request) throws JobSummaryServiceException {
        try {
            GetJobListResponse response = jobSummaryDao.getJobsByCriteria(request);
            for (JobBasicInfoDto dto : response.getData()) {
                if (JobBasicInfoDto.JOB_STATUS.RUNNING.equals(dto.getJobStatus()) && isJobSpeedSupported(dto.getJobType
                        (), dto.getHvType())) {
                    try {
                        dto.setLastRunSpeed(getCurrentSpeedByJobId(dto.getId()));
                    } catch (Throwable e) {
                        // no value
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Site recovery jobs never qualify. Replication jobs qualify only when their integration
     * reports false for supportsJobSpeedForReplicationJob, and all other types qualify.
     */
    private boolean isJobSpeedSupported(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        JobSummaryIntegration integration = integrationLocatorService.getIntegrations(JobSummaryIntegration.class)
                .get(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        return !ApiConstants.JOB_TYPE.SITE_RECOVERY.equals(jobType) && (!ApiConstants.JOB_TYPE.REPLICATION.equals
                (jobType) || !integration.supportsJobSpeedForReplicationJob());
    }

    /**
     * Returns the average speed of the last live report, or null when there are no live
     * statistics, no copy in progress, or no reports.
     */
    public Long getCurrentSpeedByJobId(Long jobId) throws JobSummaryServiceException {
        try {
            Long jobSpeed = null;
            Job job = gr.get(Job.class, jobId);
            LiveJobRunStatisticsInfo jobRunStatistics = jobExecutionService.getLiveJobRunStatisticInfo(job);
            if (jobRunStatistics != null && jobRunStatistics.isDataCopyInProgress()) {
                List<JobDataCopyReport> jobLiveDataCopyReports = jobRunStatistics.getJobLiveDataCopyReports();
                if (!jobLiveDataCopyReports.isEmpty()) {
                    JobDataCopyReport jobDataCopyReport = jobLiveDataCopyReports.get(jobLiveDataCopyReports.size() - 1);
                    jobSpeed = jobDataCopyReport.getAverageSpeed();
                }
            }
            return jobSpeed;
        } catch (Throwable t) {
            throw new JobSummaryServiceException(t);
        }
    }

    /**
     * Passed straight to the retention-policy rendering operation.
     */
    public String renderRetentionPolicy(JobExecution jobExecution, JobOptions jobOptions) {
        return renderJobExecutionRetentionPolicyOperation.run(jobExecution, jobOptions);
    }

    /**
     * Short form of collect: name, id, enabled flag, the current state with progress, and the
     * last-run state with VM counters.
     */
    private JobShortInfoDto collectShort(Job job, @N JobExecution currentRun, @N JobExecution lastRun)
            throws JobSummaryServiceException {
        try {
            JobShortInfoDto dto = new JobShortInfoDto();
            dto.setName(job.getName()).
                    setId(job.getId()).
                    setEnabled(job.getEnabledForProcessing());
            if (currentRun != null) {
                JobExecutionSummary summary = currentRun.getSummary();
                dto.setCrState(JobInfoDto.STATE.RUNNING).
                        setCrProgress(summary.getProgress());
            } else {
                dto.setCrState(job.hasEnabledSchedules() ? JobInfoDto.STATE.WAITING_SCHEDULE : JobInfoDto.STATE
                        .WAITING_DEMAND);
            }
            if (lastRun != null) {
                JobExecutionSummary summary = lastRun.getSummary();
                JobExecution.STATE lastRunState = lastRun.getState();
                dto.setHasLastRun(true).
                        setLrState(convertTerminalState(lastRunState)).
                        setLrVmOk(summary.getVmOkCount()).
                        setLrVmFailed(summary.getVmFailedCount()).
                        setLrVmStopped(summary.getVmStoppedCount()).
                        setLrVmSkipped(summary.getVmSkippedCount());
            } else {
                dto.setHasLastRun(false);
            }

            return dto;
        } catch (Throwable e) {
            throw new JobSummaryServiceException(e);
        }
    }

    /**
     * Passed straight to the logical-steps operation, with an optional execution id.
     */
    public JobLogicalStepInfoDto getJobLogicalStepInfo(Job job, @N Long jobExecutionId) throws
            JobSummaryServiceException {
        return getLogicalStepsOperation.run(job, jobExecutionId);
    }
}
