/*
 * Gathers dashboard statistics from the job, transporter, repository, backup, tape, inventory,
 * monitoring, activity and calendar services and reshapes them into the response objects of the
 * remoting statistics API. Issue counts come from the event mining service as rows of [event
 * source ordinal, count], which each method filters and sums for the sources it reports. Methods
 * that take a day range and client offset first move the end date into a fixed-offset zone built
 * from that offset and then query per-day series. Each public method runs its work inside a try
 * block and rethrows any Throwable as StatisticManagementException; the agenda method does its
 * argument checks and zone conversion before that block. The private converters only copy or add
 * fields, and the class keeps no state beyond its injected services.
 */
package com.company.product.services.overview.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoriesStatisticDto;
import com.company.product.api.services.calendar.CalendarManagementException;
import com.company.product.api.services.inventory.dto.InventoryStatisticDto;
import com.company.product.api.services.overview.StatisticManagement;
import com.company.product.api.services.overview.StatisticManagementException;
import com.company.product.api.services.overview.dto.AgendaActivityStatisticResponse;
import com.company.product.api.services.overview.dto.BackupSizeStatisticResponse;
import com.company.product.api.services.overview.dto.CalendarActivityDto;
import com.company.product.api.services.overview.dto.DailyBackupSizeBasicInfoDto;
import com.company.product.api.services.overview.dto.DailyJobSpeedInfoDto;
import com.company.product.api.services.overview.dto.DailyJobSpeedStatisticDto;
import com.company.product.api.services.overview.dto.DailyJobsExecutionStatusDto;
import com.company.product.api.services.overview.dto.InstancesAndIssuesDto;
import com.company.product.api.services.overview.dto.JobSpeedStatisticResponse;
import com.company.product.api.services.overview.dto.JobsStatusStatisticResponse;
import com.company.product.api.services.overview.dto.RepoStatusBasicInfoDto;
import com.company.product.api.services.overview.dto.RepositorySummaryResponse;
import com.company.product.api.services.overview.dto.StorageStatisticBasicInfoDto;
import com.company.product.api.services.overview.dto.SummaryStatisticResponse;
import com.company.product.api.services.overview.dto.TaskStatisticBasicInfoDto;
import com.company.product.api.services.overview.dto.TransporterStatusBasicInfoDto;
import com.company.product.api.services.tape.tapeStatistic.dto.TapeSummaryStatisticResponse;
import com.company.product.api.services.transporter.dto.TransporterSummaryResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.call.GetBackupSizeResponse;
import com.company.product.services.backup.object.dto.BackupSizeInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.GetAvailableRepositoryCountRequest;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.dto.RepositoryStatusDto;
import com.company.product.services.backup.repository.dto.StorageStatisticDto;
import com.company.product.services.calendar.core.integration.CalendarServiceIntegration;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.facade.InventoryMiningService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.call.JobSpeedStatisticDto;
import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.GetTransporterStatusResponse;
import com.company.product.services.transporter.core.dto.TransporterStatusDto;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.call.TransporterLoadStatisticResponse;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(StatisticManagement.class)
public class StatisticFacade implements StatisticManagement {

    /**
     * Used for raw entity counts (job executions, tape devices, tape cartridges, backup objects),
     * with or without a filter.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    @Autowired
    private JobSummaryService jobSummaryService;

    /**
     * Looked up on each agenda request to get every registered calendar integration; an empty set
     * leaves the agenda without calendar entries.
     */
    @Autowired
    private IntegrationLocatorService integration;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Source of all issue counts here: each row is an Object[] whose element 0 is read as an
     * Integer source ordinal and element 1 as a Long count.
     */
    @Autowired
    private EventDataMiningService eventDataMiningService;

    @Autowired
    private InventoryMiningService inventoryMiningService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_OVERVIEW")
    public SummaryStatisticResponse getSummaryStatistic() throws StatisticManagementException {
        // Catches Throwable, so even errors and the ClassCastException from an unexpected row
        // element type reach the caller as StatisticManagementException.
        try {
            //Get event by source to determine the total amount of issues event by source
            List<Object[]> countBySource = eventDataMiningService.getCountBySource();

            //Each row is [source ordinal, issue count]; sum the counts per source
            long totalIssues = countBySource.stream().mapToLong(x -> (long) x[1]).sum();
            // Job issues combine two sources, JOB_EXECUTION and JOB; example: rows [JOB, 3],
            // [JOB_EXECUTION, 2], [TRANSPORTER, 1], [DISCOVERY, 4] give totalIssues 10 (every row,
            // whatever the source), jobIssues 5, failedTransporterCount 1, so the total can exceed
            // the sum of the broken-out counts.
            long jobIssues = countBySource.stream().filter(o -> (int) o[0] == EventConstants.SOURCE.JOB_EXECUTION.ordinal() || (int) o[0] == EventConstants.SOURCE.JOB.ordinal()).mapToLong(x -> (long) x[1]).sum();
            // Each of these filters matches a single source ordinal; a source with no row yields a
            // sum of 0.
            long failedTransporterCount = countBySource.stream().filter(o -> (int) o[0] == EventConstants.SOURCE.TRANSPORTER.ordinal()).mapToLong(x -> (long) x[1]).sum();
            long failedRepositoryCount = countBySource.stream().filter(o -> (int) o[0] == EventConstants.SOURCE.BACKUP.ordinal()).mapToLong(x -> (long) x[1]).sum();
            long failedMonitoringCount = countBySource.stream().filter(o -> (int) o[0] == EventConstants.SOURCE.MONITORING.ordinal()).mapToLong(x -> (long) x[1]).sum();

            //Get total job
            InstancesAndIssuesDto job;
            // The permission checks only decide what goes into each section; totalIssues above is
            // summed before them and includes every source's issues either way.
            if (!AuthenticationInfoService.hasPermission("PERMISSION_ACCESS_JOB")) {
                job = new InstancesAndIssuesDto();
            } else {
                job = toDto(jobService.getJobTotal(), jobIssues);
            }

            //Get total deployed transporters
            InstancesAndIssuesDto transporter;
            if (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_TRANSPORTERS")) {
                transporter = new InstancesAndIssuesDto();
            } else {
                // Passes false here, while getTransporterSummary passes true to a similar
                // transporter status call.
                transporter = toDto(transporterService.getDeployedTransporterCount(false), failedTransporterCount);
            }

            //Get total available repositories, skipping federated ones
            InstancesAndIssuesDto repo;
            if (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_REPOSITORIES")) {
                repo = new InstancesAndIssuesDto();
            } else {
                // Federated repositories are excluded from the instance count, but the issue count
                // is every BACKUP source event.
                repo = toDto(backupService.getAvailableRepositoryCount(GetAvailableRepositoryCountRequest.SKIP_FEDERATED), failedRepositoryCount);
            }

            //For Monitoring, use the number of VMware monitoring items
            int runningMonitoringCount;
            // Monitoring is shown when the caller holds at least one of the three monitoring
            // permissions; only holding none of them skips the service call.
            if ((!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING_METRIC"))
                    && (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING_ALERT"))
                    && (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING_REPORT"))) {
                runningMonitoringCount = 0;
            } else {
                // Counts monitoring items for one hypervisor type only, the one given by the
                // constant passed.
                runningMonitoringCount = monitoringService.getMonitoringItemCount(CommonConstants.HvType.VMWARE);
            }
            InstancesAndIssuesDto monitoring;
            // Same three-permission test as above; when it fails runningMonitoringCount is already
            // 0, but the section is still left as an unfilled DTO.
            if ((!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING_METRIC"))
                    && (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING_ALERT"))
                    && (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_MONITORING_REPORT"))) {
                monitoring = new InstancesAndIssuesDto();
            } else {
                monitoring = toDto(runningMonitoringCount, failedMonitoringCount);
            }

            //get number of running activity
            int runningActivityCount = AuthenticationInfoService.hasPermission("PERMISSION_VIEW_ACTIVITY") ? activityService.countActivitiesRunning() : 0;
            // Running activities count is 0 without PERMISSION_VIEW_ACTIVITY, so zero cannot be
            // told apart from "not permitted" in the response.
            return new SummaryStatisticResponse()
                    .setTotalIssues(totalIssues)
                    .setJob(job)
                    .setTransporter(transporter)
                    .setRepository(repo)
                    .setMonitoring(monitoring)
                    .setActivitiesCount(runningActivityCount);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public StorageStatisticBasicInfoDto getStorageStatistic() throws StatisticManagementException {
        try {
            //Get summed storage values of the repositories
            GetStorageStatisticResponse dto = backupService.getSumStorageValues();
            return toStorageDto(dto.getStorageStatisticDto());
        } catch (Exception e) {
            throw new StatisticManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    public TaskStatisticBasicInfoDto getTransporterTasksStatistic() throws StatisticManagementException {
        try {
            // Reports only the running and waiting task counts of the current transporter load.
            return toTasksStatisticDto(transporterLoadManagerService.getLoadStatus());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_ACCESS_JOB")
    public DailyJobsExecutionStatusDto getJobWidgetStatistic(Long groupId) throws StatisticManagementException {
        try {
            // setTotalJob returns the DTO, so the total is chained onto the converted status
            // before returning.
            return toDailyJobDto(jobExecutionService.getLatestExecutionStatus(groupId)).setTotalJob(jobService.getJobTotal());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_JOB")
    public JobsStatusStatisticResponse getJobStatusInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException {
        try {
            // A null endDate fails here before any query and is wrapped like any other error.
            ValidationUtils.assertNotNull(endDate, "common.error.empty.value", "endDate");
            //convert to Date time, which specify to Client offset
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            DateTime endTime = DatetimeUtils.changeTimezone(endDate, clientZone);

            List<JobExecutionInfo> dtoList = jobExecutionService.getExecutionStatusInLastXDays(days, endTime);
            // One DTO per day returned by the service, in the service's order.
            List<DailyJobsExecutionStatusDto> collect = dtoList.stream().map(this::toDailyJobDto).collect(Collectors.toList());
            //Jobs count as already run if this range has results or any execution exists at all
            boolean hasData = collect.stream()
                    .anyMatch(je -> je.getFailCount() > 0 || je.getSuccessCount() > 0 || je.getStopCount() > 0);
            // Running and skipped counts do not count as data; the JobExecution count query runs
            // only when no day in the range has a failed, successful or stopped run, so a quiet
            // range still reports that jobs have run before.
            return new JobsStatusStatisticResponse().setList(collect)
                    .setHasJobAlreadyRun(hasData || gr.getInstanceCount(JobExecution.class) > 0);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    public TransporterStatusBasicInfoDto getTransporterStatus() throws StatisticManagementException {
        try {
            // Flattens the status into total, inaccessible, working and idle counts.
            GetTransporterStatusResponse response = transporterService.getTransporterStatus(false);
            return toTransporterStatus(response.getTransporterStatus());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public RepoStatusBasicInfoDto getRepositoryStatus() throws StatisticManagementException {
        try {
            GetRepositoryStatusStatisticResponse response = backupService.getRepositoryStatus();
            // The converter folds the five repository states into three numbers, issue, detached
            // and good.
            return toRepoStatusDto(response.getRepoStatus());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public RepositorySummaryResponse getRepositorySummary() throws StatisticManagementException {
        try {
            // Status counts come from this call, while the total below comes from a separate
            // available-repository count.
            GetRepositoryStatusStatisticResponse response = backupService.getRepositoryStatus();

            // Uses the filtered overload, so every returned row already belongs to the BACKUP
            // source and all counts are summed.
            List<Object[]> countBySource = eventDataMiningService.getCountBySource(EventConstants.SOURCE.BACKUP.ordinal());
            long failedRepositoryCount = countBySource.stream().mapToLong(x -> (long) x[1]).sum();

            InstancesAndIssuesDto instancesAndIssuesDto;
            // Total excludes federated repositories; the issue count later narrows to int in
            // toRepositorySummaryResponse.
            instancesAndIssuesDto = toDto(backupService.getAvailableRepositoryCount(GetAvailableRepositoryCountRequest.SKIP_FEDERATED), failedRepositoryCount);

            return toRepositorySummaryResponse(response.getRepoStatus(), instancesAndIssuesDto);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_TRANSPORTERS")
    public TransporterSummaryResponse getTransporterSummary() throws StatisticManagementException {
        try {
            // Only TRANSPORTER source rows are returned, so their counts are summed directly.
            List<Object[]> countBySource = eventDataMiningService.getCountBySource(EventConstants.SOURCE.TRANSPORTER.ordinal());
            long failedTransporterCount = countBySource.stream().mapToLong(x -> (long) x[1]).sum();
            // Passes true, unlike getTransporterStatus, which passes false.
            GetTransporterStatusResponse responseStatus = transporterService.getTransporterStatus(true);
            return toTransporterSummaryResponse(responseStatus.getTransporterStatus(), failedTransporterCount);

        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }


    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES_INFO")
    public BackupRepositoriesStatisticDto getBackupRepositoryStatistic() throws StatisticManagementException {
        try {

            List<Object[]> countBySource = eventDataMiningService.getCountBySource(EventConstants.SOURCE.BACKUP.ordinal());
            // Issue count uses the same BACKUP source as the repository summary.
            long failedBackupCount = countBySource.stream().mapToLong(x -> (long) x[1]).sum();
            GetRepositoryStatusStatisticResponse repositoryStatus = backupService.getRepositoryStatus();

            // Unlike getRepositorySummary, the total comes from the status response and
            // maintenance stays separate from detached.
            return new BackupRepositoriesStatisticDto()
                    .setInaccessibleCount(repositoryStatus.getRepoStatus().getInaccessibleCount())
                    .setLowerCapacityCount(repositoryStatus.getRepoStatus().getLowerCapacityCount())
                    .setDetachedCount(repositoryStatus.getRepoStatus().getDetachedCount())
                    .setMaintenanceCount(repositoryStatus.getRepoStatus().getMaintenanceCount())
                    .setGoodCount(repositoryStatus.getRepoStatus().getGoodCount())
                    .setTotalCount(repositoryStatus.getTotalCount())
                    .setIssueAlarmCount(failedBackupCount);

        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_TAPE_BACKUP",
            "PERMISSION_VIEW_TAPE_CARTRIDGE",
            "PERMISSION_VIEW_TAPE_DEVICE"})
    public TapeSummaryStatisticResponse getTapeSummaryStatistic() throws StatisticManagementException {
        try {
            // Tape issues use two ordinals from ApiConstants.EVENT_SOURCE, a different enum from
            // the EventConstants.SOURCE used elsewhere, and sum both sources' counts.
            List<Object[]> tapeSources = eventDataMiningService.getCountBySource(Arrays.asList(ApiConstants.EVENT_SOURCE.TAPE.ordinal(), ApiConstants.EVENT_SOURCE.TAPE_CARTRIDGE_LIST.ordinal()));
            long issueAlarmCount = tapeSources.stream().mapToLong(x -> (long) x[1]).sum();
            // Device and cartridge counts are unfiltered totals of each entity.
            int deviceCount = gr.getInstanceCount(TapeDevice.class);
            int tapeCount = gr.getInstanceCount(TapeCartridge.class);
            List<FilterCriterion> cris = new ArrayList<>();
            // count only backup objects that have no repository
            cris.add(FilterCriterion.create("repository", FilterCriterion.TYPE.EQ, (Object) null));
            // Counts only backup objects whose repository is null; the null is cast to Object to
            // pass a single criterion value.
            int backupsCount = gr.getInstanceCount(BackupObject.class, Filter.create(FilterCriterion.create("repository", FilterCriterion.TYPE.EQ, (Object) null)));
            return new TapeSummaryStatisticResponse()
                    .setIssueAlarmCount(issueAlarmCount)
                    .setDeviceCount(deviceCount)
                    .setTapeCount(tapeCount)
                    .setBackupCount(backupsCount);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_BASIC_INVENTORY"})
    public InventoryStatisticDto getInventoryStatistic() throws StatisticManagementException {
        try {
            // Inventory issues are the events from the DISCOVERY source.
            List<Object[]> countBySource = eventDataMiningService.getCountBySource(EventConstants.SOURCE.DISCOVERY.ordinal());
            long failedInventoryCount = countBySource.stream().mapToLong(x -> (long) x[1]).sum();
            return new InventoryStatisticDto()
                    .setCount(inventoryMiningService.getNumberInventories())
                    .setIssuesCount(failedInventoryCount);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_VIEW_REPOSITORIES")
    public BackupSizeStatisticResponse getBackupSizeInLastXDays(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException {
        try {
            ValidationUtils.assertNotNull(endDate, "common.error.empty.value", "endDate");
            //convert to Date time, which specify to Client offset
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            DateTime clientEndDate = DatetimeUtils.changeTimezone(endDate, clientZone);
            // The backup service builds the per-day sizes; each is copied to a date and size pair.
            GetBackupSizeResponse dtoList = backupObjectService.getBackupSizeInXDays(days, clientEndDate);
            List<DailyBackupSizeBasicInfoDto> collect
                    = dtoList.getBackupSizeInfos().stream().map(this::toBackupSizeDto).collect(Collectors.toList());

            // hasBackup counts every backup object regardless of the range, so a caller can tell
            // an empty range from no backups at all.
            return new BackupSizeStatisticResponse().setChildren(collect)
                    .setHasBackup(gr.getInstanceCount(BackupObject.class) > 0);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_JOB")
    public JobSpeedStatisticResponse getJobSpeedByRange(int days, DateTime endDate, int clientTimeOffsetToUtc) throws StatisticManagementException {
        try {
            ValidationUtils.assertNotNull(endDate, "common.error.empty.value", "endDate");
            //convert to Date time, which specify to Client offset
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            DateTime clientEndDate = DatetimeUtils.changeTimezone(endDate, clientZone);
            List<JobSpeedStatisticDto> dtoList = jobSummaryService.getJobSpeedInSpecificRangeDay(days, clientEndDate);

            // True once any day has at least one job speed entry; days with an empty list still
            // appear in the children.
            Boolean hasSpeedData = dtoList.stream().anyMatch(l -> !l.getSpeedInfoDtoList().isEmpty());
            List<DailyJobSpeedStatisticDto> collect
                    = dtoList.stream().map(this::toSpeedStatisticDto).collect(Collectors.toList());
            return new JobSpeedStatisticResponse()
                    .setChildren(collect).setHasSpeedData(hasSpeedData);
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }


    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({"PERMISSION_VIEW_CALENDAR", "PERMISSION_VIEW_ACTIVITY"})
    public AgendaActivityStatisticResponse getAgendaActivitiesStatistic(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc) throws StatisticManagementException {
        // These checks and the zone conversions run before the try block, so their exceptions
        // reach the caller unwrapped.
        ValidationUtils.assertNotNull(fromDate, "common.error.empty.value", "fromDate");
        ValidationUtils.assertNotNull(toDate, "common.error.empty.value", "toDate");
        //convert to Date time, which specify to Client offset
        DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
        fromDate = DatetimeUtils.changeTimezone(fromDate, clientZone);
        toDate = DatetimeUtils.changeTimezone(toDate, clientZone);

        // Caps running activities and bounds each integration query; the running activities
        // fetched always count toward it.
        int maxAgendaCount = 1024;

        try {
            List<CalendarActivityDto> result = new ArrayList<>();
            List<CalendarActivityDto> others = new ArrayList<>();
            //check the time
            DateTime now = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            // currentWeek only means the range contains now, bounds included; example: now 10:00,
            // range 08:00 to 12:00 gives currentWeek true and pastTime false, so schedules are
            // computed from 10:00 to 12:00 and no finished executions are read unless the fallback
            // runs.
            boolean currentWeek = fromDate.compareTo(now) <= 0 && toDate.compareTo(now) >= 0;
            boolean pastTime = toDate.compareTo(now) < 0;
            if (currentWeek && AuthenticationInfoService.hasPermission("PERMISSION_VIEW_ACTIVITY")) {
                // Reads running activities from offset 0, at most 1024; each becomes a running
                // entry starting at the activity's creation time, with no end date.
                List<Activity> runningActivities = activityService.getRunningActivities(0, maxAgendaCount);
                result.addAll(runningActivities.stream().map(item -> new CalendarActivityDto().setId(item.getId()).setStartDate(item.getCreated()).setRunning(true).setTitle(item.getName())).collect(Collectors.toList()));
            }
            if (AuthenticationInfoService.hasPermission("PERMISSION_VIEW_CALENDAR")) {
                Collection<CalendarServiceIntegration> calendarServiceIntegrations = integration.getIntegrations(CalendarServiceIntegration.class).getIntegrations();
                for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                    // Stops asking further integrations once the combined list reaches the cap.
                    if ((result.size() + others.size()) >= maxAgendaCount) {
                        break;
                    }

                    // Only a range ending after now has a future part, which starts at the later
                    // of now and fromDate.
                    if (toDate.getMillis() > now.getMillis()) {
                        List<Schedule> schedules = new ArrayList<>();
                        // The limit passed is the cap minus the running activities already listed.
                        others.addAll(toDto(integration.calculateFromSchedules(null, schedules, now.getMillis() > fromDate.getMillis() ? now : fromDate, toDate, maxAgendaCount - result.size())));
                    }

                    // Finished executions are read here only for ranges that end before now.
                    if (pastTime && result.size() + others.size() < maxAgendaCount) {
                        others.addAll(toDto(integration.collectFromFinishedTargetItemExecutions(fromDate, toDate, maxAgendaCount - result.size())));
                    }
                }
                //nothing found for the current week: fall back to finished executions
                if (currentWeek && result.isEmpty() && others.isEmpty()) {
                    // When the range contains now and nothing was found, fills the agenda from
                    // finished executions, limiting each integration by what the earlier ones have
                    // already added.
                    for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                        if (others.size() >= maxAgendaCount) {
                            break;
                        }
                        others.addAll(toDto(integration.collectFromFinishedTargetItemExecutions(fromDate, toDate, maxAgendaCount - others.size())));
                    }
                }
                // Only the calendar entries are sorted, by start date and then end date, so
                // running activities stay first; a null start or end date in any entry makes the
                // sort throw, which surfaces as StatisticManagementException.
                others.sort(Comparator.comparing(CalendarActivityDto::getStartDate).thenComparing(CalendarActivityDto::getEndDate));
                result.addAll(others);
            }
            // hasCalendarEvents is evaluated only when the list is empty, as a fallback flag that
            // any calendar history exists.
            return new AgendaActivityStatisticResponse().setList(result).setHasCalendarEvents(CollectionUtils.isNotNullAndNotEmpty(result) || hasCalendarEvents());
        } catch (Throwable t) {
            throw new StatisticManagementException(t);
        }
    }

    /**
     * Returns true at the first integration reporting finished or scheduled executions; no
     * integrations gives false, and any failure is rethrown as CalendarManagementException, which
     * the caller wraps again.
     */
    private boolean hasCalendarEvents() throws CalendarManagementException {
        try {
            Collection<CalendarServiceIntegration> calendarServiceIntegrations = integration.getIntegrations(CalendarServiceIntegration.class).getIntegrations();
            for (CalendarServiceIntegration integration : calendarServiceIntegrations) {
                if (integration.hasFinishedTargetItemExecutions()) {
                    return true;
                }
                if (integration.hasScheduleItemsExecutions()) {
                    return true;
                }
            }

            return false;
        } catch (Throwable t) {
            throw new CalendarManagementException(t);
        }
    }


    /**
     * Copies each job speed entry into a daily entry in the same order and keeps the day's date;
     * an empty speed list gives a day with no entries.
     */
    private DailyJobSpeedStatisticDto toSpeedStatisticDto(JobSpeedStatisticDto speedList) {
        List<DailyJobSpeedInfoDto> dailyList = new ArrayList<>();
        for (JobSpeedInfoDto info : speedList.getSpeedInfoDtoList()) {
            DailyJobSpeedInfoDto dailyInfo = new DailyJobSpeedInfoDto();
            dailyInfo.setJobId(info.getJobId());
            dailyInfo.setJobName(info.getJobName());
            dailyInfo.setSpeed(info.getSpeed());
            dailyList.add(dailyInfo);
        }

        return new DailyJobSpeedStatisticDto()
                .setDate(speedList.getDate())
                .setDailyJobSpeedInfoDtos(dailyList);
    }

    /**
     * Direct copy of the date and size of one day.
     */
    private DailyBackupSizeBasicInfoDto toBackupSizeDto(BackupSizeInfo br) {
        return new DailyBackupSizeBasicInfoDto()
                .setDate(br.getDate())
                .setSize(br.getSize());
    }

    /**
     * Direct copy of the four transporter counts; the caller's boolean argument decides what the
     * service counted.
     */
    private TransporterStatusBasicInfoDto toTransporterStatus(TransporterStatusDto transporterStatus) {
        return new TransporterStatusBasicInfoDto()
                .setTotalCount(transporterStatus.getTotalCount())
                .setInaccessibleCount(transporterStatus.getInaccessibleCount())
                .setWorkingCount(transporterStatus.getWorkingCount())
                .setIdleCount(transporterStatus.getIdleCount());
    }

    /**
     * Merges states: issue = inaccessible + low capacity and detached = detached + maintenance;
     * example 2 inaccessible, 1 low, 1 detached, 2 maintenance, 5 good gives issue 3, detached 3,
     * good 5.
     */
    private RepoStatusBasicInfoDto toRepoStatusDto(RepositoryStatusDto repoStatus) {
        return new RepoStatusBasicInfoDto()
                .setIssueCount(repoStatus.getInaccessibleCount() + repoStatus.getLowerCapacityCount())
                .setDetachedCount(repoStatus.getDetachedCount() + repoStatus.getMaintenanceCount())
                .setGoodCount(repoStatus.getGoodCount());
    }


    /**
     * Keeps inaccessible and low capacity separate but merges maintenance into detached; the long
     * issue count is cast to int, so values above Integer.MAX_VALUE wrap around.
     */
    private RepositorySummaryResponse toRepositorySummaryResponse(RepositoryStatusDto repoStatus, InstancesAndIssuesDto instancesAndIssuesDto) {
        return new RepositorySummaryResponse()
                .setInaccessibleCount(repoStatus.getInaccessibleCount())
                .setLowerCapacityCount(repoStatus.getLowerCapacityCount())
                .setDetachedCount(repoStatus.getDetachedCount() + repoStatus.getMaintenanceCount())
                .setGoodCount(repoStatus.getGoodCount())
                .setTotalCount(instancesAndIssuesDto.getNumberInstance())
                .setIssueAlarmCount((int) instancesAndIssuesDto.getNumberIssues());
    }

    /**
     * Copies the status counts and attaches the issue count summed by the caller.
     */
    private TransporterSummaryResponse toTransporterSummaryResponse(TransporterStatusDto tranStatus, long issueCount) {
        return new TransporterSummaryResponse()
                .setInaccessibleCount(tranStatus.getInaccessibleCount())
                .setWorkingCount(tranStatus.getWorkingCount())
                .setIdleCount(tranStatus.getIdleCount())
                .setTotalCount(tranStatus.getTotalCount())
                .setIssueAlarmCount(issueCount);
    }

    /**
     * Shared by the summary sections to pair an instance count with its issue count.
     */
    private InstancesAndIssuesDto toDto(int numberInstance, long numberIssue) {
        InstancesAndIssuesDto returnDto = new InstancesAndIssuesDto();
        returnDto.setNumberInstance(numberInstance);
        returnDto.setNumberIssues(numberIssue);
        return returnDto;
    }

    /**
     * Copies every per-day status count, including running and skipped, which the caller ignores
     * when deciding whether jobs have run.
     */
    private DailyJobsExecutionStatusDto toDailyJobDto(JobExecutionInfo j) {
        return new DailyJobsExecutionStatusDto()
                .setDate(j.getDate())
                .setRunningCount(j.getRunningCount())
                .setStopCount(j.getStopCount())
                .setSuccessCount(j.getSuccessCount())
                .setFailCount(j.getFailCount())
                .setSkippedCount(j.getSkippedCount());
    }

    /**
     * Maps the source's capacity to size; the other three values keep their names.
     */
    private StorageStatisticBasicInfoDto toStorageDto(StorageStatisticDto dto) {
        return new StorageStatisticBasicInfoDto()
                .setAllocated(dto.getAllocated())
                .setConsumed(dto.getConsumed())
                .setFreeSpace(dto.getFreeSpace())
                .setSize(dto.getCapacity());
    }

    private TaskStatisticBasicInfoDto toTasksStatisticDto(TransporterLoadStatisticResponse taskProgress) {
        return new TaskStatisticBasicInfoDto()
                .setRunningTasks(taskProgress.getRunningTasks())
                .setWaitingTasks(taskProgress.getWaitingTasks());
    }

    /**
     * A null list from an integration yields an empty collection, so the agenda code can add
     * results without null checks.
     */
    private Collection<? extends CalendarActivityDto> toDto(List<CalendarEvent> list) {
        if (list == null) return Collections.emptyList();
        List<CalendarActivityDto> result = new ArrayList<>(list.size());
        for (CalendarEvent calendarEvent : list) {
            result.add(toDto(calendarEvent));
        }
        return result;
    }

    /**
     * Calendar entries are never marked running; only the active activities built in the agenda
     * method are.
     */
    private CalendarActivityDto toDto(CalendarEvent calendarEvent) {
        return new CalendarActivityDto()
                .setId(calendarEvent.getId())
                .setTitle(calendarEvent.getTitle())
                .setStartDate(calendarEvent.getStartDate())
                .setEndDate(calendarEvent.getEndDate())
                .setHasActualEndDate(calendarEvent.getHasActualEndDate());
    }

}
