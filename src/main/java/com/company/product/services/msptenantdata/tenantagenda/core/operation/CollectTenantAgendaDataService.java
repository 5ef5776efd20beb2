/*
 * Gathers one tenant's agenda for a data-collection response: running activities, the auto-update
 * slot, the self-backup schedule, repository maintenance schedules and enabled job schedules, then
 * finished executions of self backups, repository maintenance and jobs. doCollect runs these
 * collectors in that fixed order against one shared result list, and each later step runs only
 * while the list is below the request's limit, so earlier sources win when space is short.
 * Whenever the repository and job collectors run, they also fill a second list with the active
 * schedules and finished execution ids they find, regardless of the limit. getLatestUpdated builds
 * per-type watermarks from tenantAgendaService, and the collectors use them to narrow schedules
 * and executions by update or start time. getTenantDataCollectAgendaLimit splits a global cap
 * across collectable tenants, and debug mode makes each step log its count, timing and entries.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.operation;

import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.backup.repository.execution.RepoMaintenanceExecutionServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobSchedulePropertiesServiceException;
import com.company.product.services.job.management.core.calendar.JobCalendarService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaDeletableInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionService;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionServiceException;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectTenantAgendaDataService {

    /**
     * Written to only when mtDataCollectService reports debug mode: each collector logs its own
     * detail here, and doCollect logs its summary.
     */
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private ActivityService activityService;
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobSchedulePropertiesService jobSchedulePropertiesService;
    @Autowired
    private JobCalendarService jobCalendarService;
    @Autowired
    private SelfBackupService selfBackupService;
    @Autowired
    private AutoUpdateService autoUpdateService;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    @Autowired
    private SelfBackupExecutionService selfBackupExecutionService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantAgendaService tenantAgendaService;

    @Autowired
    private MtDataCollectService mtDataCollectService;

    /**
     * Any Throwable from doCollect, including runtime errors such as unboxing a null limit in the
     * size comparisons, becomes a failed response built by failedWithException instead of
     * propagating.
     */
    public TenantDataCollectResponse collect(TenantAgendaCollectRequest requestInfo) {
        try {
            return TenantDataCollectResponse.finish(doCollect(requestInfo));
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    private TenantAgendaCollectedData doCollect(TenantAgendaCollectRequest requestInfo)
            throws ActivityServiceException, JobSchedulePropertiesServiceException,
            JobExecutionServiceException, AutoUpdateServiceException,
            RepoMaintenanceExecutionServiceException, SelfBackupExecutionServiceException {
        // Read once, so every collector in this run sees the same debug setting.
        boolean isDebugMode = mtDataCollectService.isEnabledDebugMode();
        // The summary is built on every call but only emitted at the end, when debug mode is on.
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(Lang.get("services.mt.tenant.data.collect.agenda.start", requestInfo.toString()));

        // Shared cap on result's size. Example: with limit 20 and 18 running activities, at most
        // two more entries fit before the later collectors are skipped.
        Integer limit = requestInfo.getLimit();
        DateTime startTime = DateTime.now();
        List<TenantAgendaCollectInfo> result = new ArrayList<>();
        List<TenantAgendaDeletableInfo> agendaShortInfoList = new ArrayList<>();

        //Start collecting running activity
        collectByRunningActivity(result, limit, isDebugMode);

        // Each step logs the cumulative size of result, not its own count; a step's count is the
        // difference between two consecutive values.
        logBuilder.append(Lang.get("services.mt.tenant.data.collect.agenda.running",
                result.size()));

        //Start collecting autoupdate
        if (result.size() < limit) {
            // Adds at most one entry, and only runs when the size is below the limit, so result
            // cannot exceed the limit here.
            collectByAutoUpdate(result, isDebugMode);
            logBuilder.append(Lang.
                    get("services.mt.tenant.data.collect.agenda.autoupdate.info",
                            result.size()));
        }

        //Start collecting self backup
        if (result.size() < limit) {
            // The self-backup watermark decides, inside collectBySelfBackup, between the current
            // options and a lookup by updated time.
            collectBySelfBackup(result, limit, requestInfo.getSelfBackupLastUpdated(), isDebugMode);
            logBuilder.append(Lang.
                    get("services.mt.tenant.data.collect.agenda.selfbackup.info",
                            result.size()));
        }

        //Start collecting repository
        if (result.size() < limit) {
            // Repository and job collectors also fill agendaShortInfoList. When an earlier step
            // has already filled the limit, they are skipped and the list gets none of their
            // schedules or executions.
            collectByRepository(result, limit, agendaShortInfoList, requestInfo.getLastUpdatedScheduledSelfHeal(),
                    requestInfo.getLastUpdatedVerificationSchedule(), requestInfo.getLastUpdatedScheduledConsolidation(),
                    isDebugMode);
            logBuilder.append(Lang.
                    get("services.mt.tenant.data.collect.agenda.repo.info",
                            result.size()));
        }

        //Start collecting jobs
        if (result.size() < limit) {
            // With a job watermark, only schedules returned for that update time become entries;
            // without one, every enabled schedule does.
            collectByJob(result, limit, agendaShortInfoList, requestInfo.getJobLastUpdated(), isDebugMode);
            logBuilder.append(Lang.
                    get("services.mt.tenant.data.collect.agenda.job.info",
                            result.size()));
        }
        // Snapshot of the schedule-type count, so the summary can split the final size. Example:
        // 12 here and a final size of 20 logs 8 finished executions.
        int agendaSize = result.size();
        //Start collecting all finished execution
        if ((requestInfo.getTotalRecords() + result.size()) < limit) {
            // Entry is gated on totalRecords plus the current size, not the size alone. Example:
            // limit 50, totalRecords 45 and 10 entries give 55, which is not below 50, so no
            // executions are added. Inside the call, only result.size() is compared with the
            // limit.
            collectFinishedExecutions(result, limit,
                    requestInfo.getSelfBackupLastStartedExecution(),
                    requestInfo.getSchRepoLastStartedExecution(),
                    requestInfo.getJobLastStartedExecution()
            );
        }
        logBuilder.append(Lang.
                get("services.mt.tenant.data.collect.agenda.finished",
                        result.size(),
                        agendaSize,
                        (result.size() - agendaSize),
                        RenderingUtils.prettySeconds(startTime, DateTime.now()))
        );

        if (isDebugMode) {
            alerter.l7info(logBuilder.toString());
        }

        return new TenantAgendaCollectedData(result, limit, agendaShortInfoList);
    }

    /**
     * Maps every activity the service returns for this limit into an entry without checking
     * result's size. It runs first, while result is still empty.
     */
    private void collectByRunningActivity(List<TenantAgendaCollectInfo> result, Integer limit,
            boolean isDebugMode)
            throws ActivityServiceException {
        DateTime startTime = DateTime.now();
        List<Activity> runningActivities = this.activityService.getRunningListActivities(limit);

        List<TenantAgendaCollectInfo> agendaList = runningActivities.stream()
                .map(activity -> TenantAgendaCollectInfo.create(activity))
                .collect(Collectors.toList());

        result.addAll(agendaList);

        if (isDebugMode) {
            alerter.l7info(
                    "services.mt.tenant.data.collect.agenda.activities",
                    agendaList.size(),
                    limit,
                    RenderingUtils.prettySeconds(startTime, DateTime.now()),
                    CollectionUtils.toPrettyString(agendaList)
            );
        }
    }

    /**
     * Takes no limit; the caller's size check guarantees room for the single entry it can add.
     */
    private void collectByAutoUpdate(List<TenantAgendaCollectInfo> result,
            boolean isDebugMode)
            throws AutoUpdateServiceException {
        DateTime startTime = DateTime.now();
        DateTime datetime = this.autoUpdateService.getAutoUpdateScheduleStartDate();
        String timezoneStr = this.autoUpdateService.getAutoUpdateScheduleTimezone();
        TenantAgendaCollectInfo agenda = null;
        // Contributes only when both the schedule start date and the timezone exist. The entry has
        // no vid, and its time fields come from the auto-update schedule.
        if (datetime != null && timezoneStr != null) {
            agenda = new TenantAgendaCollectInfo();
            agenda
                    .setName(Lang.get("autoupdate.update.product.calendar.event.name"))
                    .setVid(null)
                    .setType(TenantAgenda.TYPE.AUTO_UPDATE);
            agenda
                    .setAutoCreatedTime(datetime)
                    .setAutoTimezoneStr(timezoneStr);
            result.add(agenda);
        }

        if (isDebugMode) {
            // The count is 1 or 0 because at most one entry is added.
            alerter.l7info(
                    "services.mt.tenant.data.collect.agenda.autoupdate",
                    agenda != null ? 1 : 0,
                    RenderingUtils.prettySeconds(startTime, DateTime.now()),
                    agenda != null ? agenda.toString() : ""
            );
        }
    }

    private void collectBySelfBackup(List<TenantAgendaCollectInfo> result, Integer limit,
            DateTime latestUpdated, boolean isDebugMode) {
        DateTime startTime = DateTime.now();
        int initialSize = result.size();
        // Without a watermark the current options are read. With one, the lookup goes by updated
        // time. A null result adds no entry.
        SelfBackupOptions selfBackupOptions = latestUpdated == null
                ? selfBackupService.getSelfBackupOptions()
                : selfBackupService.getSelfBackupOptionsByUpdated(latestUpdated);
        if (selfBackupOptions != null) {
            // Repeats the caller's guard, so nothing is added when the method is called with a
            // full list.
            if (result.size() < limit) {
                // The options hold a daily schedule string that is parsed into a Schedule, and the
                // options' own updated time is passed into the entry.
                Schedule selfBackupSchedule = ScheduleUtils.fromDailyScheduleString(
                        selfBackupOptions.getSchedule());
                TenantAgendaCollectInfo currentAgenda = TenantAgendaCollectInfo
                        .create(selfBackupSchedule, selfBackupOptions.getUpdated())
                        .setName(Lang.get("calendar.event.selfbackup.title"))
                        .setVid(InventoryTypeService.toVid(selfBackupOptions))
                        .setType(TenantAgenda.TYPE.SELF_BACKUP);
                result.add(currentAgenda);
            }
        }

        if (isDebugMode) {
            // result.size() - initialSize is this step's count, which is 0 or 1.
            alerter.l7info(
                    "services.mt.tenant.data.collect.agenda.selfbackup",
                    result.size() - initialSize,
                    result.size(),
                    limit,
                    RenderingUtils.prettySeconds(startTime, DateTime.now()),
                    CollectionUtils.toPrettyString(result)
            );
        }
    }

    /**
     * For each repository, checks the self-heal, verification and consolidation schedules in turn,
     * then lists its finished execution ids. The loop never stops at the limit: once result is
     * full no more entries are added, but every repository is still visited, so
     * tenantAgendaDeletableInfoList covers all of them.
     */
    public void collectByRepository(List<TenantAgendaCollectInfo> result, Integer limit,
            List<TenantAgendaDeletableInfo> tenantAgendaDeletableInfoList,
            DateTime lastUpdatedSelfHealSch, DateTime lastUpdatedVerificationSch,
            DateTime lastUpdatedConsolidationSch,
            boolean isDebugMode)
            throws RepoMaintenanceExecutionServiceException {
        DateTime startTime = DateTime.now();
        int initialSize = result.size();
        List<TenantAgendaCollectInfo> agendaList = new ArrayList<>();
        List<BackupRepository> backupRepositories = gr.getAll(BackupRepository.class);
        for (BackupRepository br : backupRepositories) {
            String vid = InventoryTypeService.toVid(br);
            BackupRepositoryMaintenanceInfo brMaintenanceInfo = br.getMaintenanceInfo();

            //self heal
            Schedule selfHealSchedule = brMaintenanceInfo.getSelfHealScheduleDesired();
            DateTime lastUpdated = brMaintenanceInfo.getLastUpdatedScheduledSelfHeal();
            // A kind is collected when there is no watermark, or when the repository's own update
            // time is strictly after it. A null update time under a watermark, or an equal time,
            // skips the kind. Example: watermark 10:00 and lastUpdated 10:00 make isAfter false.
            boolean isCollect = lastUpdatedSelfHealSch == null ||
                    (lastUpdated != null && lastUpdated.isAfter(lastUpdatedSelfHealSch));
            // The kind counts as active if either the current or the desired use flag is set, but
            // only the desired schedule is read; a null desired schedule keeps the kind out of
            // both lists.
            if ((brMaintenanceInfo.getUseSelfHealSchedule() || brMaintenanceInfo.getUseSelfHealScheduleDesired())
                    && selfHealSchedule != null) {
                if (isCollect && result.size() < limit) {
                    TenantAgendaCollectInfo agenda = TenantAgendaCollectInfo
                            .create(br, selfHealSchedule, TenantAgenda.TYPE.REPO_MAINTENANCE,
                                    TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SELF_HEAL, lastUpdated);
                    agendaList.add(agenda);
                    result.add(agenda);
                }
                // Recorded for every active kind, even when the watermark or the limit kept it out
                // of result, with no job schedule id and no execution id.
                addListCurrentItem(tenantAgendaDeletableInfoList, vid, null,
                        TenantAgenda.TYPE.REPO_MAINTENANCE,
                        TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SELF_HEAL,
                        null);
            }

            //verification
            Schedule verificationSchedule = brMaintenanceInfo.getVerificationScheduleDesired();
            // lastUpdated and isCollect are reused, but each kind recomputes them from its own
            // timestamp and its own watermark.
            lastUpdated = brMaintenanceInfo.getLastUpdatedVerificationSchedule();
            isCollect = lastUpdatedVerificationSch == null ||
                    (lastUpdated != null && lastUpdated.isAfter(lastUpdatedVerificationSch));
            if ((brMaintenanceInfo.getUseVerificationSchedule() || brMaintenanceInfo.getUseVerificationScheduleDesired())
                    && verificationSchedule != null) {
                if (isCollect && result.size() < limit) {
                    TenantAgendaCollectInfo agenda = TenantAgendaCollectInfo
                            .create(br, verificationSchedule, TenantAgenda.TYPE.REPO_MAINTENANCE,
                                    TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.VERIFICATION, lastUpdated);
                    agendaList.add(agenda);
                    result.add(agenda);
                }
                addListCurrentItem(tenantAgendaDeletableInfoList, vid, null,
                        TenantAgenda.TYPE.REPO_MAINTENANCE,
                        TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.VERIFICATION,
                        null);
            }

            //consolidation
            Schedule consolidationSchedule = brMaintenanceInfo.getConsolidationScheduleDesired();
            lastUpdated = brMaintenanceInfo.getLastUpdatedScheduledConsolidation();
            isCollect = lastUpdatedConsolidationSch == null ||
                    (lastUpdated != null && lastUpdated.isAfter(lastUpdatedConsolidationSch));
            if ((brMaintenanceInfo.getUseConsolidationSchedule() || brMaintenanceInfo.getUseConsolidationScheduleDesired())
                    && consolidationSchedule != null) {
                if (isCollect && result.size() < limit) {
                    // Consolidation schedules are tagged SPACE_RECLAIM, both in result and in the
                    // deletable list.
                    TenantAgendaCollectInfo agenda = TenantAgendaCollectInfo
                            .create(br, consolidationSchedule, TenantAgenda.TYPE.REPO_MAINTENANCE,
                                    TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SPACE_RECLAIM, lastUpdated);
                    agendaList.add(agenda);
                    result.add(agenda);
                }
                addListCurrentItem(tenantAgendaDeletableInfoList, vid, null,
                        TenantAgenda.TYPE.REPO_MAINTENANCE,
                        TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SPACE_RECLAIM,
                        null);
            }

            //Finished executions
            List<Long> executionIds = repositoryMaintenanceExecutionService
                    .getFinishedExecutionIds(br.getId());
            // Each finished execution id is listed with a null maintenance type, unlike schedule
            // items, and the result size does not bound this list.
            if (!executionIds.isEmpty()) {
                executionIds.forEach(id -> {
                    addListCurrentItem(tenantAgendaDeletableInfoList, vid, null,
                            TenantAgenda.TYPE.REPO_MAINTENANCE, null, id);
                });
            }
        }

        if (isDebugMode) {
            // result.size() - initialSize is the number of entries this step added.
            alerter.l7info(
                    "services.mt.tenant.data.collect.agenda.repo",
                    result.size() - initialSize,
                    result.size(),
                    RenderingUtils.prettySeconds(startTime, DateTime.now()),
                    CollectionUtils.toPrettyString(result)
            );
        }

    }

    /**
     * Makes two passes over the enabled jobs. The first fills tenantAgendaDeletableInfoList for
     * every job, ignoring the limit and the watermark; the second adds schedule entries to result
     * until the limit is reached.
     */
    private void collectByJob(
            List<TenantAgendaCollectInfo> result,
            Integer limit,
            List<TenantAgendaDeletableInfo> tenantAgendaDeletableInfoList,
            DateTime jobLastUpdated,
            boolean isDebugMode)
            throws JobSchedulePropertiesServiceException, JobExecutionServiceException {
        DateTime startTime = DateTime.now();
        int initialSize = result.size();
        // Only jobs whose enabled attribute is true are considered, both here and in the
        // finished-executions step.
        List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, new Object[]{"enabled", true});
        for (Job job : jobs) {
            String jobVid = InventoryTypeService.toVid(job);
            // Uses the enabled-schedule lookup even when a watermark exists, so every enabled
            // schedule is listed, not only the ones that changed.
            List<JobScheduleProperties> jobProperties = jobSchedulePropertiesService.getJobScheduleEnabled(job);

            // Unlike repository items, each job schedule item carries the schedule's own id and no
            // maintenance type.
            tenantAgendaDeletableInfoList.addAll(jobProperties.
                    stream()
                    .map(jSch ->
                            new TenantAgendaDeletableInfo(
                            jobVid, jSch.getId(), TenantAgenda.TYPE.JOB,
                            null, null
                    )).collect(Collectors.toList()));
            // Finished execution ids of the job are added with no schedule id, one item each.
            List<Long> executionIds = jobExecutionService.getFinishedExecutionIds(job.getId());
            if (!executionIds.isEmpty()) {
                executionIds.forEach(id -> {
                    addListCurrentItem(tenantAgendaDeletableInfoList, jobVid, null,
                            TenantAgenda.TYPE.JOB, null, id);
                });
            }

        }

        for (Job job : jobs) {
            // Checked before any lookup for the next job, so once the list is full no further
            // service calls are made.
            if (result.size() >= limit) {
                break;
            }
            List<JobScheduleProperties> jobProperties;
            // The watermark lookup is passed the job's last-updated watermark; without a
            // watermark, every enabled schedule is used.
            if (jobLastUpdated != null) {
                jobProperties = jobSchedulePropertiesService.get(job, jobLastUpdated);
            } else {
                jobProperties = jobSchedulePropertiesService.getJobScheduleEnabled(job);
            }
            // Fetched once per job and shared by all of that job's schedule entries, even when the
            // job adds none.
            long estimatedMillis = jobCalendarService.getEstimatedMillis(job);
            for (JobScheduleProperties jobSchedule : jobProperties) {
                // Disabled schedules are skipped, whichever lookup produced the list.
                if (!jobSchedule.getEnabled()) {
                    continue;
                }

                // Can stop partway through a job's schedules, leaving the rest of them out of this
                // run.
                if (result.size() >= limit) {
                    break;
                }
                // Each entry carries the schedule's own last-updated time.
                result.add(
                        TenantAgendaCollectInfo.create(
                                job,
                                jobSchedule,
                                estimatedMillis,
                                jobSchedule.getLastUpdated()
                        ));
            }
        }

        if (isDebugMode) {
            alerter.l7info(
                    "services.mt.tenant.data.collect.agenda.job",
                    result.size() - initialSize,
                    result.size(),
                    RenderingUtils.prettySeconds(startTime, DateTime.now()),
                    CollectionUtils.toPrettyString(result)
            );
        }
    }

    /**
     * Obtains the finished executions of self backup, repository maintenance and jobs.
     */
    private void collectFinishedExecutions(List<TenantAgendaCollectInfo> result, Integer limit,
            DateTime selfBackupLastStartedExecution,
            DateTime schRepoLastStartedExecution,
            DateTime jobLastStartedExecution)
            throws SelfBackupExecutionServiceException,
            RepoMaintenanceExecutionServiceException, JobExecutionServiceException {
        if (result.size() < limit) {
            // Self-backup executions reuse the vid of the first SELF_BACKUP entry already in
            // result. If collectBySelfBackup added none in this call, the vid comes from the
            // current self-backup options; without options the fallback is an empty vid and no
            // self-backup executions are collected.
            String selfBoVid = result.stream()
                    .filter(item -> item.getType() == TenantAgenda.TYPE.SELF_BACKUP)
                    .map(TenantAgendaCollectInfo::getVid)
                    .findFirst()
                    .orElseGet(() -> {
                        SelfBackupOptions options = selfBackupService.getSelfBackupOptions();
                        return options != null ? InventoryTypeService.toVid(options) : "";
                    });
            // An empty vid skips self-backup executions entirely; the repository and job steps
            // still run if there is room.
            if (!selfBoVid.isEmpty()) {
                // Fetched with the self-backup started-execution watermark; the loop stops as soon
                // as result is full.
                List<SelfBackupExecution> executions = this.selfBackupExecutionService.
                        getAllFinishedExecutions(selfBackupLastStartedExecution);
                for (SelfBackupExecution execution : executions) {
                    if (result.size() >= limit) {
                        break;
                    }
                    result.add(TenantAgendaCollectInfo.create(selfBoVid, execution));
                }
            }
        }

        if (result.size() < limit) {
            // All repositories share the one repository-maintenance watermark. A full list breaks
            // only the inner loop, so later repositories are still queried but add nothing.
            List<BackupRepository> backupRepositories = gr.getAll(BackupRepository.class);
            for (BackupRepository br : backupRepositories) {
                List<MaintenanceExecution> maintenanceExecutions = this.repositoryMaintenanceExecutionService.
                        getAllFinishedExecutionByRepo(br, schRepoLastStartedExecution);
                if (maintenanceExecutions.isEmpty()) {
                    continue;
                }
                for (MaintenanceExecution execution : maintenanceExecutions) {
                    if (result.size() >= limit) {
                        break;
                    }
                    result.add(TenantAgendaCollectInfo.create(br, execution));
                }
            }
        }

        if (result.size() < limit) {
            // The outer size check stops before querying further jobs once result is full.
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null,
                    new Object[]{"enabled", true});
            for (Job job : jobs) {
                if (result.size() >= limit) {
                    break;
                }
                List<JobExecution> jobExecutions = this.jobExecutionService.
                        getAllFinishedExecutionsByJob(job, jobLastStartedExecution);
                for (JobExecution jobExecution : jobExecutions) {
                    if (result.size() >= limit) {
                        break;
                    }
                    result.add(TenantAgendaCollectInfo
                            .create(job, jobExecution));
                }
            }
        }

    }

    public Integer getTenantDataCollectAgendaLimit() {
        // Runs inside a master-system RunAsClosure and splits the global constant by integer
        // division among the tenants counted as collectable. Zero tenants gives 0 instead of a
        // division by zero. Example: a constant of 100 shared by 3 tenants gives 33 each.
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                int totalAvailableTenant = mtDataCollectService.countTenantDataCollectable();
                Integer count = 0;
                if (totalAvailableTenant > 0) {
                    count = CommonConstants.TENANT_DATA_COLLECT_AGENDA_LIMIT / totalAvailableTenant;
                }
                // Unchecked generic cast; the value is always an Integer here.
                return (T) count;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Builds the watermarks that doCollect reads for the tenant with this uuid: the latest updated
     * time for jobs, self backup and each of the three repository maintenance kinds, and the
     * latest start time of finished executions for jobs, self backup and repository maintenance.
     * Limit and totalRecords are left unset here.
     */
    public TenantAgendaCollectRequest getLatestUpdated(String tid) {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The agenda lookups use the tenant's internal id, not the uuid passed in.
                Tenant localTenant = tenantService.getTenantByUuid(tid);

                // Jobs and self backup pass a null maintenance type; each repository kind passes
                // its own, so each kind gets a separate watermark.
                DateTime jobLastUpdated = tenantAgendaService.
                        getLatestUpdated(
                                localTenant.getId(),
                                TenantAgenda.TYPE.JOB, null);
                DateTime selfBackupLastUpdated = tenantAgendaService.
                        getLatestUpdated(localTenant.getId(),
                                TenantAgenda.TYPE.SELF_BACKUP, null);
                DateTime lastUpdatedScheduledSelfHeal = tenantAgendaService.
                        getLatestUpdated(localTenant.getId(),
                                TenantAgenda.TYPE.REPO_MAINTENANCE,
                                TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SELF_HEAL);
                DateTime lastUpdatedVerificationSchedule = tenantAgendaService.
                        getLatestUpdated(localTenant.getId(),
                                TenantAgenda.TYPE.REPO_MAINTENANCE,
                                TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.VERIFICATION);
                DateTime lastUpdatedScheduledConsolidation = tenantAgendaService.
                        getLatestUpdated(localTenant.getId(),
                                TenantAgenda.TYPE.REPO_MAINTENANCE,
                                TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.SPACE_RECLAIM);
                // Execution watermarks are per type only, so all repository maintenance kinds
                // share one.
                DateTime jobLastStartedExecution = tenantAgendaService.
                        getLatestFinishedExecutionStarted(localTenant.getId(),
                                TenantAgenda.TYPE.JOB);
                DateTime selfBackupLastStartedExecution = tenantAgendaService.
                        getLatestFinishedExecutionStarted(localTenant.getId(),
                                TenantAgenda.TYPE.SELF_BACKUP);
                DateTime schRepoLastStartedExecution = tenantAgendaService.
                        getLatestFinishedExecutionStarted(localTenant.getId(),
                                TenantAgenda.TYPE.REPO_MAINTENANCE);

                return (T) new TenantAgendaCollectRequest()
                        .setJobLastUpdated(jobLastUpdated)
                        .setSelfBackupLastUpdated(selfBackupLastUpdated)
                        .setLastUpdatedScheduledSelfHeal(lastUpdatedScheduledSelfHeal)
                        .setLastUpdatedVerificationSchedule(lastUpdatedVerificationSchedule)
                        .setLastUpdatedScheduledConsolidation(lastUpdatedScheduledConsolidation)
                        .setSelfBackupLastStartedExecution(selfBackupLastStartedExecution)
                        .setSchRepoLastStartedExecution(schRepoLastStartedExecution)
                        .setJobLastStartedExecution(jobLastStartedExecution);
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Every deletable item added through this helper gets a null jobSchId from the callers here;
     * job schedule items are built directly with their schedule id instead.
     */
    private void addListCurrentItem(List<TenantAgendaDeletableInfo> agendaMap,
            String vid, Long jobSchId, TenantAgenda.TYPE type,
            TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE repoMaintenanceType,
            Long idItemExecution) {
        agendaMap.add(new TenantAgendaDeletableInfo(vid, jobSchId, type, repoMaintenanceType, idItemExecution));
    }

}
