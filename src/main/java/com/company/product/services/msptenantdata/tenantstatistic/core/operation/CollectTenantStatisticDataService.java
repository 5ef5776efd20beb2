/*
 * Gathers health statistics for a tenant: how many inventories, transporters, repositories and
 * jobs exist, and how many error and warning alarm events each subsystem has raised. doCollect
 * reads one list of alarm counts, where each row holds a source ordinal, a severity and a Long
 * count. It passes that same list to helpers that filter it by source and severity and sum the
 * counts into ItemStatistics. Repository figures also carry backup storage usage taken from two
 * repository queries. doCollectForMasterTenant queries a fixed set of sources and leaves the
 * summing to TenantStatisticService, and collect wraps doCollect in a TenantDataCollectResponse.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.operation;

import com.company.product.api.services.msptenantdata.tenantstatistic.TenantStatisticManagementException;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.call.GetAvailableRepositoriesRequest;
import com.company.product.services.backup.repository.call.GetAvailableRepositoryCountRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.inventory.facade.InventoryMiningService;
import com.company.product.services.inventory.facade.path.InventoryMiningServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.msptenantdata.core.exception.TenantDataCollectException;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.tenantstatistic.call.TenantStatisticItemResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.ItemStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.RepositoryStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.TenantStatisticsCollectedData;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectTenantStatisticDataService {

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired private JobService jobService;
    @Autowired private TransporterService transporterService;
    @Autowired private BackupService backupService;
    @Autowired private EventDataMiningService eventDataMiningService;
    @Autowired private TenantStatisticService tenantStatisticService;
    @Autowired private ActivityService activityService;
    @Autowired private InventoryMiningService inventoryMiningService;
    @Autowired private GenericResolver gr;

    /**
     * Never throws: a normal result is wrapped as finished, and any Throwable from doCollect,
     * including Errors, becomes a failed response that carries it.
     */
    public TenantDataCollectResponse collect() {
        try {
            return TenantDataCollectResponse.finish(this.doCollect());
        }
        catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    public TenantStatisticsCollectedData doCollect()
            throws TenantDataCollectException {
        // The alarm list is read once and handed to every helper, so the per-source groups and the
        // tenant-wide totals are all summed from the same rows in one run. Any failure from the
        // helpers or the injected services is wrapped in TenantDataCollectException, so callers
        // see one checked type.
        try {
            //Retrieve alarm event count by source
            List<Object[]> countBySource = eventDataMiningService.getCountAlarmBySource();
            //Get Tenant info
            ItemStatistics tenantStatistics = getTenantStatisticsInfo(countBySource);
            //Get Inventory info
            ItemStatistics inventoryStatistics = getSummaryInventoryStatistics(countBySource);
            //Get Transporter info
            ItemStatistics transporterStatistics = getSummaryTransporterStatistics(countBySource);
            //Get Repository info
            RepositoryStatistics repositoryStatistics = getSummaryRepositoriesStatistics(countBySource);
            //Get Job info
            ItemStatistics jobStatistics = getSummaryJobStatistics(countBySource);
            //Get other info
            ItemStatistics otherStatistics = getOtherStatistics(countBySource);
            //Get running activity
            int runningActivityCount = activityService.countActivitiesRunning();

            // Uses the seven-part constructor with tenant, inventory, transporter, repository, job
            // and other statistics plus the running activity count; the master-tenant path builds
            // a different shape.
            return new TenantStatisticsCollectedData(tenantStatistics,
                    inventoryStatistics, transporterStatistics, repositoryStatistics, jobStatistics, otherStatistics,
                    runningActivityCount);
        }
        catch (Throwable t) {
            throw new TenantDataCollectException(t);
        }
    }

    /**
     * Inventory alarms come only from DISCOVERY rows. When there are no local discovery items the
     * result is all zeros, even if DISCOVERY alarms exist in the list.
     */
    private ItemStatistics getSummaryInventoryStatistics(List<Object[]> countBySourceList) throws InventoryMiningServiceException {
        int totalInventories = inventoryMiningService.countLocalTenantDiscoveryItems();
        return getStatisticInfoBySource(totalInventories, countBySourceList,
                Collections.singletonList(EventConstants.SOURCE.DISCOVERY));
    }

    /**
     * The same zero rule applies: with no deployed transporters the TRANSPORTER alarms are not
     * counted here.
     */
    private ItemStatistics getSummaryTransporterStatistics(List<Object[]> countBySourceList) throws TransporterServiceException {
        int totalNodes = transporterService.getDeployedTransporterCount(true);
        return getStatisticInfoBySource(totalNodes, countBySourceList,
                Collections.singletonList(EventConstants.SOURCE.TRANSPORTER));
    }

    /**
     * BACKUP is in the source list, so getStatisticInfoBySource never takes its zero shortcut
     * here, and backup alarms are counted even when no local repositories exist.
     */
    private RepositoryStatistics getSummaryRepositoriesStatistics(List<Object[]> countBySourceList) throws TenantStatisticManagementException, BackupServiceException {

        int totalRepos = backupService.getAvailableRepositoryCount(GetAvailableRepositoryCountRequest.LOCAL_ONLY);
        // The two usage calls differ only in their fencing filter (SKIP_ASSIGNED here,
        // INCLUDE_ASSIGNED_ONLY next), and both skip federated repository members.
        CollectTenantUsageBackupRepositoriesResponse response = collectTenantUsageStatistic();
        CollectTenantUsageBackupRepositoriesResponse responseAllocated = collectAllocatedUsageStatistic();

        ItemStatistics repositoryInfo = getStatisticInfoBySource(totalRepos, countBySourceList,
                Collections.singletonList(EventConstants.SOURCE.BACKUP));
        // Argument order: repository count, errors, warnings and total issues from the alarm rows,
        // then the allocated and used storage pair from the SKIP_ASSIGNED call, then the same pair
        // from the INCLUDE_ASSIGNED_ONLY call.
        return new RepositoryStatistics(totalRepos, repositoryInfo.getErrorCount(), repositoryInfo.getWarningCount(), repositoryInfo.getTotalIssues()
                , response.getAllocatedBackupStorage(), response.getUsedBackupStorage()
                , responseAllocated.getAllocatedBackupStorage(), responseAllocated.getUsedBackupStorage()
        );
    }

    /**
     * Job alarms combine two sources. For example, JOB errors of 3 and JOB_EXECUTION errors of 2
     * give 5 errors for the job group.
     */
    private ItemStatistics getSummaryJobStatistics(List<Object[]> countBySourceList) throws JobServiceException {
        int totalJobs = jobService.getJobTotal();
        return getStatisticInfoBySource(totalJobs, countBySourceList,
                Arrays.asList(EventConstants.SOURCE.JOB, EventConstants.SOURCE.JOB_EXECUTION));
    }

    /**
     * Counts the rows whose source is none of the five used by the inventory, transporter,
     * repository and job helpers. When those helpers do not take their zero shortcut, each ERROR
     * or WARNING row falls into exactly one group.
     */
    private ItemStatistics getOtherStatistics(List<Object[]> countBySourceList) {
        return getStatisticInfoNotBySource(countBySourceList,
                Arrays.asList(EventConstants.SOURCE.DISCOVERY, EventConstants.SOURCE.TRANSPORTER,
                        EventConstants.SOURCE.BACKUP, EventConstants.SOURCE.JOB, EventConstants.SOURCE.JOB_EXECUTION));
    }

    /**
     * Sums every ERROR and WARNING row whatever its source, so it includes events the per-source
     * groups drop when their item count is zero. The item count is fixed at 1.
     */
    public ItemStatistics getTenantStatisticsInfo(List<Object[]> countBySourceList) {

        //Calculate number of error events
        int errorCount = countBySourceList.stream()
                .mapToInt(n -> {
                    // Rows with a null severity or a null count add 0. Rows whose severity is
                    // neither ERROR nor WARNING also add 0.
                    Long count = 0L;
                    if(!Objects.isNull(n[1]) && !Objects.isNull(n[2])) {
                        if (n[1].equals(PlatformEventConstants.SEVERITY.ERROR)) {
                            // The count must be a Long or this cast throws, and doCollect then
                            // reports the failure as TenantDataCollectException. intValue narrows
                            // it to int.
                            count = (Long) n[2];
                        }
                        return count.intValue();
                    }
                    return count.intValue();
                })
                .sum();

        //Calculate number of warning events
        int warningCount = countBySourceList.stream()
                .mapToInt(n -> {
                    Long count = 0L;
                    if(!Objects.isNull(n[1]) && !Objects.isNull(n[2])) {
                        if (n[1].equals(PlatformEventConstants.SEVERITY.WARNING)) {
                            count = (Long)n[2];
                        }
                        return count.intValue();
                    }
                    return count.intValue();

                })
                .sum();

        // Total issues is simply errors plus warnings; for example, 3 errors and 4 warnings give
        // 7.
        return new ItemStatistics(1, errorCount, warningCount,
                errorCount + warningCount);
    }

    /**
     * Filters the rows to the given sources and sums ERROR and WARNING counts separately. Example:
     * sources [JOB, JOB_EXECUTION] with rows (JOB, ERROR, 3), (JOB_EXECUTION, ERROR, 2) and (JOB,
     * WARNING, 4) gives itemCount, 5, 4, 9.
     */
    public ItemStatistics getStatisticInfoBySource(int itemCount, List<Object[]> countBySourceList, List<EventConstants.SOURCE> sources) {
        // With no items the alarm rows are skipped and all four figures are zero, except when
        // BACKUP is among the sources, which is always summed.
        if (itemCount == 0 && !sources.contains(EventConstants.SOURCE.BACKUP)) {
            return new ItemStatistics(0, 0, 0, 0);
        }

        //Calculate number of error events
        int errorCount = countBySourceList.stream()
                .mapToInt(n -> {
                    Long count = 0L;
                    if(!Objects.isNull(n[1]) && !Objects.isNull(n[2])) {
                        // Matches by comparing n[0], cast to int, with each SOURCE ordinal.
                        // Reordering the SOURCE constants would change which rows match.
                        boolean isSameSource = sources.stream().anyMatch(t -> t.ordinal() == (int) n[0]);
                        if (isSameSource && n[1].equals(PlatformEventConstants.SEVERITY.ERROR)) {
                            count = (Long) n[2];
                        }
                        return count.intValue();
                    }
                    return count.intValue();
                })
                .sum();

        //Calculate number of warning events
        int warningCount = countBySourceList.stream()
                .mapToInt(n -> {
                    Long count = 0L;
                    if(!Objects.isNull(n[1]) && !Objects.isNull(n[2])) {
                        boolean isSameSource = sources.stream().anyMatch(t -> t.ordinal() == (int) n[0]);
                        if (isSameSource && n[1].equals(PlatformEventConstants.SEVERITY.WARNING)) {
                            count = (Long) n[2];
                        }

                        return count.intValue();
                    }
                    return count.intValue();
                })
                .sum();

        // The item count passes through unchanged; only the three issue figures come from the
        // rows.
        return new ItemStatistics(itemCount, errorCount, warningCount,
                errorCount + warningCount);
    }

    /**
     * The complement of getStatisticInfoBySource: only rows whose source is outside the list are
     * summed, and the item count is null because no single item total applies.
     */
    public ItemStatistics getStatisticInfoNotBySource(List<Object[]> countBySourceList, List<EventConstants.SOURCE> sources) {

        //Calculate number of error events
        int errorCount = countBySourceList.stream()
                .mapToInt(n -> {
                    Long count = 0L;
                    if(!Objects.isNull(n[1]) && !Objects.isNull(n[2])) {
                        // noneMatch is true only when the row's ordinal equals none of the listed
                        // sources. For example, a MONITORING row with the five sources from
                        // getOtherStatistics is counted, and a BACKUP row is not.
                        boolean isNotSameSource = sources.stream().noneMatch(t -> t.ordinal() == (int)n[0]);
                        if (isNotSameSource && n[1].equals(PlatformEventConstants.SEVERITY.ERROR)) {
                            count = (Long) n[2];
                        }
                        return count.intValue();
                    }
                    return count.intValue();
                })
                .sum();

        //Calculate number of warning events
        int warningCount = countBySourceList.stream()
                .mapToInt(n -> {
                    Long count = 0L;
                    if(!Objects.isNull(n[1]) && !Objects.isNull(n[2])) {
                        boolean isNotSameSource = sources.stream().noneMatch(t -> t.ordinal() == (int)n[0]);
                        if (isNotSameSource && n[1].equals(PlatformEventConstants.SEVERITY.WARNING)) {
                            count = (Long) n[2];
                        }
                        return count.intValue();
                    }

                    return count.intValue();
                })
                .sum();

        return new ItemStatistics(null, errorCount, warningCount,
                errorCount + warningCount);
    }

    /**
     * Sums storage over repositories that are neither federated members nor assigned. A null or
     * empty list skips extractUsageInfo and gives a response with both values zero.
     */
    private CollectTenantUsageBackupRepositoriesResponse collectTenantUsageStatistic() throws TenantStatisticManagementException {
        try {
            List<BackupRepository> availableRepositories = this.backupService.getAvailableRepositories(
                    new GetAvailableRepositoriesRequest().setSkipFederatedRepositoryMembers(true).setFencingFilter(GetAvailableRepositoriesRequest.FENCING_FILTER.SKIP_ASSIGNED)
            );

            // isNotNullAndNotEmpty guards both null and empty before the list reaches
            // extractUsageInfo.
            return CollectionUtils.isNotNullAndNotEmpty(availableRepositories)
                    ? this.backupService.extractUsageInfo(availableRepositories)
                    : new CollectTenantUsageBackupRepositoriesResponse(BigInteger.valueOf(0L), BigInteger.valueOf(0L));
        }
        catch (Throwable e) {
            // Any failure, from either the query or the extraction, is rethrown as
            // TenantStatisticManagementException.
            throw new TenantStatisticManagementException(e);
        }
    }

    /**
     * Requests only the assigned repositories, still without federated members, and hands the list
     * straight to extractUsageInfo.
     */
    private CollectTenantUsageBackupRepositoriesResponse collectAllocatedUsageStatistic() throws TenantStatisticManagementException {
        try {
            List<BackupRepository> availableRepositories = this.backupService.getAvailableRepositories(
                    new GetAvailableRepositoriesRequest().setSkipFederatedRepositoryMembers(true).setFencingFilter(GetAvailableRepositoriesRequest.FENCING_FILTER.INCLUDE_ASSIGNED_ONLY)
            );
            return backupService.extractUsageInfo(availableRepositories);
        }
        catch (Throwable e) {
            throw new TenantStatisticManagementException(e);
        }
    }

    /**
     * Builds statistics for the master tenant: item totals for inventories, transporters and
     * repositories, and alarm summaries for twelve sources. Counting is delegated to
     * TenantStatisticService.getTotalSummaryBySource, and every failure is wrapped in
     * TenantDataCollectException.
     */
    public TenantStatisticsCollectedData doCollectForMasterTenant()
            throws TenantDataCollectException {
        // The query is limited to twelve source ordinals, so rows from any other source, such as
        // JOB, never reach the summaries below.
        try {
            //Retrieve alarm event count by source for the listed sources
            List<Object[]> countBySource = eventDataMiningService.getCountAlarmSeverityBySource(
                    Arrays.asList(EventConstants.SOURCE.TRANSPORTER.ordinal(), EventConstants.SOURCE.BACKUP.ordinal()
                    , EventConstants.SOURCE.DISCOVERY.ordinal(), EventConstants.SOURCE.LICENSING.ordinal()
                    , EventConstants.SOURCE.MONITORING.ordinal(), EventConstants.SOURCE.AUTH.ordinal()
                    , EventConstants.SOURCE.AUTO_UPDATE.ordinal(), EventConstants.SOURCE.MT.ordinal()
                    , EventConstants.SOURCE.EXTERNAL_DATABASE.ordinal(), EventConstants.SOURCE.DEFAULT.ordinal()
                    , EventConstants.SOURCE.MAINTENANCE.ordinal(), EventConstants.SOURCE.ICT.ordinal()
                    )
            );
            // toIntExact throws ArithmeticException if the inventory count exceeds the int range,
            // and that also surfaces as TenantDataCollectException.
            int totalInventories = Math.toIntExact(this.inventoryMiningService.getNumberInventories());
            // Each group starts from an empty response object, and its getters supply the figures
            // whenever the summary is not computed.
            TenantStatisticItemResponse inventoryInfo = new TenantStatisticItemResponse();
            // The inventory and repository summaries run only when the list is non-null and at
            // least one item exists. The transporter and the remaining groups need only a non-null
            // list.
            if (countBySource != null && totalInventories > 0){
                inventoryInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.DISCOVERY));
            }
            ItemStatistics inventoryStatistics =
                    new ItemStatistics(totalInventories, inventoryInfo.getErrorCount(), inventoryInfo.getWarningCount(), inventoryInfo.getTotalIssues());

            // Unlike the inventory and repository blocks, the transporter count does not gate
            // whether its alarms are summarised.
            int totalNodes = transporterService.getDeployedTransporterCount(true);
            TenantStatisticItemResponse nodeInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                nodeInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.TRANSPORTER));
            }
            ItemStatistics transporterStatistics =
                    new ItemStatistics(totalNodes, nodeInfo.getErrorCount(), nodeInfo.getWarningCount(), nodeInfo.getTotalIssues());

            int totalRepos = backupService.getAvailableRepositoryCount(GetAvailableRepositoryCountRequest.LOCAL_ONLY);
            TenantStatisticItemResponse repoInfo = new TenantStatisticItemResponse();
            // With zero local repositories the BACKUP alarms are not summarised here, unlike
            // doCollect, where backup alarms are always counted.
            if (countBySource != null && totalRepos > 0){
                repoInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.BACKUP));
            }
            // Uses the four-part constructor, so this path carries no storage usage figures.
            RepositoryStatistics repositoryStatistics =
                    new RepositoryStatistics(totalRepos, repoInfo.getErrorCount(), repoInfo.getWarningCount(), repoInfo.getTotalIssues());

            TenantStatisticItemResponse monitoringInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                monitoringInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.MONITORING));
            }
            // Monitoring and the subsystems after it have no item total, so their item count is
            // set to 0.
            ItemStatistics monitoringStatistics =
                    new ItemStatistics(0, monitoringInfo.getErrorCount(), monitoringInfo.getWarningCount(), monitoringInfo.getTotalIssues());

            TenantStatisticItemResponse licensingInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                licensingInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.LICENSING));
            }
            ItemStatistics licensingStatistics =
                    new ItemStatistics(0, licensingInfo.getErrorCount(), licensingInfo.getWarningCount(), licensingInfo.getTotalIssues());

            TenantStatisticItemResponse authInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                authInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.AUTH));
            }
            ItemStatistics authStatistics =
                    new ItemStatistics(0, authInfo.getErrorCount(), authInfo.getWarningCount(), authInfo.getTotalIssues());

            TenantStatisticItemResponse autoUpdateInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                autoUpdateInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.AUTO_UPDATE));
            }
            ItemStatistics autoUpdateStatistics =
                    new ItemStatistics(0, autoUpdateInfo.getErrorCount(), autoUpdateInfo.getWarningCount(), autoUpdateInfo.getTotalIssues());

            TenantStatisticItemResponse multiTenancyInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                multiTenancyInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.MT));
            }
            ItemStatistics multiTenancyStatistics =
                    new ItemStatistics(0, multiTenancyInfo.getErrorCount(), multiTenancyInfo.getWarningCount(), multiTenancyInfo.getTotalIssues());

            TenantStatisticItemResponse externalDatabaseInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                externalDatabaseInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.EXTERNAL_DATABASE));
            }
            ItemStatistics externalDatabaseStatistics =
                    new ItemStatistics(0, externalDatabaseInfo.getErrorCount(), externalDatabaseInfo.getWarningCount(), externalDatabaseInfo.getTotalIssues());

            TenantStatisticItemResponse otherInfo = new TenantStatisticItemResponse();
            if (countBySource != null){
                // DEFAULT, MAINTENANCE and ICT are summed together as one other group; these three
                // ordinals are also in the query list above.
                otherInfo = tenantStatisticService.getTotalSummaryBySource(countBySource,
                        Arrays.asList(EventConstants.SOURCE.DEFAULT, EventConstants.SOURCE.MAINTENANCE, EventConstants.SOURCE.ICT));
            }
            ItemStatistics otherStatistics =
                    new ItemStatistics(0, otherInfo.getErrorCount(), otherInfo.getWarningCount(), otherInfo.getTotalIssues());


            // Uses the ten-part constructor: there are no tenant-wide, job or running activity
            // figures, and there are separate groups for monitoring, licensing, auth, auto update,
            // multi-tenancy and external database.
            return new TenantStatisticsCollectedData(inventoryStatistics,
                    transporterStatistics, repositoryStatistics, monitoringStatistics, licensingStatistics, authStatistics,
                    autoUpdateStatistics, multiTenancyStatistics, externalDatabaseStatistics, otherStatistics);
        }
        catch (Throwable t) {
            // Catching Throwable means runtime exceptions and Errors are wrapped too, not only the
            // checked service exceptions.
            throw new TenantDataCollectException(t);
        }
    }
}
