/*
 * Exposes the tenant statistics API to remote callers with permission checks and, for some calls,
 * a licence check. It can trigger a fresh collection and map the internal collected data onto API
 * info objects. It builds a dashboard summary by adding up the stored per-tenant records and a
 * live collection for the master tenant, and it lists tenant records by filter. Per-tenant
 * summaries add zero for any tenant that mtDataCollectService reports as unavailable. Each public
 * call except the debug-mode query wraps every Throwable in TenantStatisticManagementException.
 */
package com.company.product.services.msptenantdata.tenantstatistic.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.tenantstatistic.TenantStatisticManagement;
import com.company.product.api.services.msptenantdata.tenantstatistic.TenantStatisticManagementException;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticsDataResponse;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.ItemStatisticsInfo;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.RepositoryStatisticsInfo;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.TenantListRequest;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.TenantStatisticsInfo;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.api.services.multitenancy.dto.SummaryTenantsStatisticsDto;
import com.company.product.api.services.overview.dto.InstancesAndIssuesDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.ItemStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.RepositoryStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.TenantStatisticsCollectedData;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatisticsFilter;
import com.company.product.services.msptenantdata.tenantstatistic.core.operation.CollectTenantStatisticDataService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Facade service for tenant statistic service.
 */
@Service
@RemotingApiAction(TenantStatisticManagement.class)
public class TenantStatisticFacade implements TenantStatisticManagement {
    @Autowired
    private TenantStatisticService tenantStatisticService;
    @Autowired
    private CollectTenantStatisticDataService tenantStatisticCollectService;
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;
    /**
     * Reattaches each record's tenant so its state info can be read during the summary streams.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    /**
     * Decides tenant availability for the summaries and reports the collection debug mode.
     */
    @Autowired
    private MtDataCollectService mtDataCollectService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public CollectTenantStatisticsDataResponse collectTenantStatisticsData() throws TenantStatisticManagementException {
        try {
            // The result enum is mapped by DtoHelperService onto the API enum, and the collected
            // payload is cast to the statistics type; a null payload becomes an empty info object.
            TenantDataCollectResponse collected = tenantStatisticCollectService.collect();
            return new CollectTenantStatisticsDataResponse()
                    .setResult(DtoHelperService.convertTo(CollectTenantStatisticsDataResponse.RESULT.class, collected.getResult()))
                    .setFailedReason(collected.getFailedReason()).setThrowable(collected.getThrowable())
                    .setTenantStatisticsInfo(convertToTenantStatisticsInfo((TenantStatisticsCollectedData) collected.getCollectedData()));
        } catch (Throwable t) {
            throw new TenantStatisticManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public SummaryTenantsStatisticsDto getSummaryTenantsStatistic() throws TenantStatisticManagementException {
        try {
            // Stored records feed the per-tenant sums, while the master tenant is collected live
            // on each call and added on top for the transporter, repository and inventory figures;
            // job and activity figures come from the stored records only.
            List<TenantStatistics> tenantStatistics = tenantStatisticService.getAllTenantStatistics();
            InstancesAndIssuesDto job = getSummaryJobStatistics(tenantStatistics);

            TenantStatisticsCollectedData masterTenantStatistic = tenantStatisticService.collectByMasterTenant();
            InstancesAndIssuesDto node = getSummaryNodeStatistics(tenantStatistics, masterTenantStatistic.getTransporterStatistics());
            InstancesAndIssuesDto repo = getSummaryRepositoryStatistics(tenantStatistics, masterTenantStatistic.getRepositoryStatistics());
            InstancesAndIssuesDto inventory = getSummaryInventoryStatistics(tenantStatistics, masterTenantStatistic.getInventoryStatistics());

            // Activities are summed over every stored record, with no availability check.
            int totalActivities = getSummaryActivitiesStatistics(tenantStatistics);
            InstancesAndIssuesDto tenantDto = getSummaryTenantStatistics(tenantStatistics);
            // Each issue count passes through Math.toIntExact, which throws ArithmeticException
            // when a value is outside int range; that exception is wrapped below. Example: tenant
            // issues 4, master transporter issues 2, all other master categories 0, giving a total
            // of 6.
            int totalIssues = Math.toIntExact(tenantDto.getNumberIssues())
                    + Math.toIntExact(masterTenantStatistic.getMultiTenancyStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getTransporterStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getRepositoryStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getInventoryStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getMonitoringStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getLicensingStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getAuthStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getAutoUpdateStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getExternalDatabaseStatistics().getTotalIssues())
                    + Math.toIntExact(masterTenantStatistic.getOtherStatistics().getTotalIssues());

            return new SummaryTenantsStatisticsDto()
                    .setTotalIssues(totalIssues)
                    .setTotalTenants(tenantDto.getNumberInstance())
                    .setJob(job)
                    .setTransporter(node)
                    .setRepository(repo)
                    .setInventory(inventory)
                    .setTotalActivities(totalActivities);
        } catch (Throwable t) {
            throw new TenantStatisticManagementException(t);
        }
    }

    /**
     * Pairs an instance count with an issue count in the DTO shape shared by every summary
     * category.
     */
    private InstancesAndIssuesDto toDto(int numberInstance, long numberIssue) {
        InstancesAndIssuesDto returnDto = new InstancesAndIssuesDto();
        returnDto.setNumberInstance(numberInstance);
        returnDto.setNumberIssues(numberIssue);
        return returnDto;
    }

    /**
     * Counts every tenant but sums errors and warnings only for available ones. Example: tenant A
     * available with 2 errors and 1 warning, tenant B unavailable with 5 errors, giving 3 issues.
     */
    private InstancesAndIssuesDto getSummaryTenantStatistics(List<TenantStatistics> tenantStatistics) {
        int totalTenants = gr.getInstanceCount(Tenant.class);
        int totalIssues = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());
                    // Availability depends on the uuid, whether the tenant is remote, its enabled
                    // flag and whether its state is inaccessible; the same check is repeated in
                    // every summary stream below.
                    if (mtDataCollectService.isTenantUnavailable(tenant.getUuid(), tenant.isRemoteTenant(),
                            tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible())) {
                        return 0;
                    }
                    return n.getTenantErrorCount() + n.getTenantWarningCount();
                })
                .sum();

        return toDto(totalTenants, totalIssues);
    }

    private int getSummaryActivitiesStatistics(List<TenantStatistics> tenantStatistics) {
        return tenantStatistics.stream()
                .mapToInt(n -> n.getTotalActivitiesRunning())
                .sum();
    }

    /**
     * Runs two passes over the records, one for job counts and one for error plus warning counts,
     * and reattaches each tenant and checks its availability again in each pass.
     */
    private InstancesAndIssuesDto getSummaryJobStatistics(List<TenantStatistics> tenantStatistics) {
        int totalJobs = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());

                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());
                    return isNotAvailable ? 0 : n.getJobCount();
                })
                .sum();
        long jobIssues = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());

                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());
                    return isNotAvailable ? 0 : n.getJobErrorCount() + n.getJobWarningCount();
                })
                .sum();

        return toDto(totalJobs, jobIssues);
    }

    /**
     * Local sums skip unavailable tenants and then add the master tenant's live transporter
     * figures. Example: tenant A available with 3 transporters, tenant B unavailable with 5,
     * master 2, giving 5 instances.
     */
    private InstancesAndIssuesDto getSummaryNodeStatistics(List<TenantStatistics> tenantStatistics, ItemStatistics masterStatistics) {
        int totalLocalNodes = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());

                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());
                    return isNotAvailable ? 0 : n.getTransporterCount();
                })
                .sum();
        long nodeLocalIssues = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());

                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());
                    return isNotAvailable ? 0 : n.getTransporterErrorCount() + n.getTransporterWarningCount();
                })
                .sum();
        // Issue totals are summed as long so the master's total issues can be added without
        // narrowing.
        return toDto(totalLocalNodes + masterStatistics.getCount(), nodeLocalIssues + masterStatistics.getTotalIssues());
    }

    /**
     * Repository counts and error plus warning totals follow the same pattern as transporters:
     * unavailable tenants add zero, and the master's live repository figures are added at the end.
     */
    private InstancesAndIssuesDto getSummaryRepositoryStatistics(List<TenantStatistics> tenantStatistics,
                                                                 ItemStatistics masterStatistics) {
        int total = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());

                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());
                    return isNotAvailable ? 0 : n.getRepositoryCount();
                })
                .sum();
        long totalIssues = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());

                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());

                    return isNotAvailable ? 0 : n.getRepositoryErrorCount() + n.getRepositoryWarningCount();
                })
                .sum();
        return toDto(total + masterStatistics.getCount(), totalIssues + masterStatistics.getTotalIssues());
    }

    /**
     * Inventory counts and error plus warning totals follow the same pattern: unavailable tenants
     * add zero, and the master's live inventory figures are added at the end.
     */
    private InstancesAndIssuesDto getSummaryInventoryStatistics(List<TenantStatistics> tenantStatistics,
                                                                ItemStatistics masterStatistics) {
        int total = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());
                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());
                    return isNotAvailable ? 0 : n.getInventoryCount();
                })
                .sum();
        long totalIssues = tenantStatistics.stream()
                .mapToInt(n -> {
                    Tenant tenant = gr.reattach(n.getTenant());

                    boolean isNotAvailable = mtDataCollectService.isTenantUnavailable(tenant.getUuid(),
                            tenant.isRemoteTenant(), tenant.getStateInfo().getEnabled(), tenant.getStateInfo().getState().isInaccessible());
                    return isNotAvailable ? 0 : n.getInventoryErrorCount() + n.getInventoryWarningCount();
                })
                .sum();
        return toDto(total + masterStatistics.getCount(), totalIssues + masterStatistics.getTotalIssues());
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public ListResponse<TenantBasicInfoDto> getListTenants(TenantListRequest request) throws TenantStatisticManagementException {
        try {
            // A null request or a null filter falls back to a default DataFilter, so the call
            // lists without criteria instead of failing.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : new DataFilter();
            Collection<String> connectedTenantUuidList = new ArrayList<>();
            Set<Long> actualEnabledTenantIds = new HashSet<>();
            // Connected remote tenants and enabled tenant ids are fetched only when the filter has
            // criteria; otherwise empty collections are passed to the query.
            if (filter.getCriteria() != null) {
                connectedTenantUuidList = remoteTenantConnectionInfoService.getConnectedTenantUuids();
                actualEnabledTenantIds = MultitenancyInfoService.getActualEnabledTenantIds();
            }
            ListResult result = tenantStatisticService.getByCriteria(FilterUtils.convertCriteria(TenantStatisticsFilter.class, filter),
                    connectedTenantUuidList, actualEnabledTenantIds);
            // The long total count is narrowed with intValue for the list response.
            return new ListResponse<>(result.getList(), result.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new TenantStatisticManagementException(t);
        }
    }

    /**
     * A null payload yields an empty info object; otherwise each category is mapped, and none of
     * the category objects are null-checked, so a missing one throws.
     */
    private TenantStatisticsInfo convertToTenantStatisticsInfo(TenantStatisticsCollectedData collectedData) {
        if (collectedData == null) {
            return new TenantStatisticsInfo();
        }
        return new TenantStatisticsInfo()
                .setTenantStatistics(convertToItemStatisticsInfo(collectedData.getTenantStatistics()))
                .setInventoryStatistics(convertToItemStatisticsInfo(collectedData.getInventoryStatistics()))
                .setTransporterStatistics(convertToItemStatisticsInfo(collectedData.getTransporterStatistics()))
                .setRepositoryStatistics(convertToRepositoryStatisticsInfo(collectedData.getRepositoryStatistics()))
                .setJobStatistics(convertToItemStatisticsInfo(collectedData.getJobStatistics()))
                .setOtherStatistics(convertToItemStatisticsInfo(collectedData.getOtherStatistics()))
                .setRunningActivityCount(collectedData.getRunningActivityCount());
    }

    /**
     * Copies count, errors, warnings and total issues one to one.
     */
    private ItemStatisticsInfo convertToItemStatisticsInfo(ItemStatistics itemStatistics) {
        return new ItemStatisticsInfo()
                .setCount(itemStatistics.getCount()).setErrorCount(itemStatistics.getErrorCount())
                .setWarningCount(itemStatistics.getWarningCount()).setTotalIssues(itemStatistics.getTotalIssues());
    }

    /**
     * Storage figures are set first, then the count and issue fields shared with item statistics
     * are set on the same object before it is returned.
     */
    private RepositoryStatisticsInfo convertToRepositoryStatisticsInfo(RepositoryStatistics itemStatistics) {
        RepositoryStatisticsInfo repositoryStatisticsInfo = new RepositoryStatisticsInfo()
                .setTotalStorage(itemStatistics.getTotalStorage()).setUsedStorage(itemStatistics.getUsedStorage())
                .setAllocatedTotalStorage(itemStatistics.getAllocatedTotalStorage())
                .setAllocatedUsedStorage(itemStatistics.getAllocatedUsedStorage());
        repositoryStatisticsInfo.setCount(itemStatistics.getCount()).setErrorCount(itemStatistics.getErrorCount())
                .setWarningCount(itemStatistics.getWarningCount()).setTotalIssues(itemStatistics.getTotalIssues());
        return repositoryStatisticsInfo;
    }

    @Override
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS"})
    public boolean isTenantDataCollectDebugMode() {
        // Passes the collection service's debug flag through unchanged.
        return mtDataCollectService.isEnabledDebugMode();
    }
}
