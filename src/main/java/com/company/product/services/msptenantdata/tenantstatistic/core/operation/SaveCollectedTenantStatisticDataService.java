/*
 * Builds or updates the stored statistics record for one tenant from a data-collection save
 * request, then persists it and reports success or failure. convertToTenantStatistics loads the
 * tenant and its existing record, or creates a new one in SUCCEED state, and stamps a start time.
 * It copies the collected counts only when the tenant is reachable and data is present, then
 * stamps a finish time. save wraps conversion and persistence so that every error becomes a failed
 * response instead of an exception.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.ItemStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.RepositoryStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.TenantStatisticsCollectedData;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for saving (statistics) collected tenant data into repository.
 */
@Service
public class SaveCollectedTenantStatisticDataService {
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;
    /**
     * Persists the converted record and reattaches the tenant before its state info is read.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private TenantStatisticService tenantStatisticService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Save data contained in parameter request.
     *
     * @param request Request with collected data to save
     * @return Response with saving result
     */
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        // Any Throwable is caught, including a ClassCastException from an unexpected
        // collected-data type, so callers always get a response object and never an exception.
        try {
            gr.save(convertToTenantStatistics(request));
            return TenantDataCollectedSaveResponse.succeed();
        } catch (Throwable t) {
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    /**
     * Only tenant, start time and finish time are always refreshed; the item counts change only
     * when the tenant is connected and data was collected, so a disconnected tenant keeps its last
     * known counts.
     */
    private TenantStatistics convertToTenantStatistics(TenantDataCollectedSaveRequest request) throws TenantServiceException {
        // The cast throws if the request carries another collected-data type; a null payload
        // passes the cast and only skips the count update below.
        TenantStatisticsCollectedData collectedData = (TenantStatisticsCollectedData) request.getCollectedData();
        String tid = request.getTenantDataCollectDto().getUuid();
        Tenant tenant = tenantService.getTenantByUuid(tid);
        TenantStatistics tenantStatistics = tenantStatisticService.getByTenantUuid(tid);
        // An existing record keeps whatever state it already has; only a newly created record
        // starts as SUCCEED.
        if (tenantStatistics == null) {
            tenantStatistics = new TenantStatistics().setState(TenantStatistics.STATE.SUCCEED);
        }
        tenantStatistics.setTenant(tenant);
        tenantStatistics.setStartTime(DatetimeUtils.getCurrentDatetime());

        // Local tenants count as connected without any check; only remote tenants are asked
        // whether they are currently connected.
        boolean isConnected = !tenant.isRemoteTenant()
                || multitenancyInfoService.isRemoteTenantConnected(tenant.getUuid());
        if (isConnected && collectedData != null) {
            ItemStatistics tenantInfo = collectedData.getTenantStatistics();
            // Tenant status order combines the tenant's own state info with its error and warning
            // counts; isConnected is always true at this point because of the enclosing condition.
            TenantStatistics.STATUS_ORDER tenantStatusOrder = tenantStatisticService.getTenantStatusOrder(gr.reattach(tenantStatistics.getTenant()).getStateInfo(),
                    tenantInfo.getErrorCount(), tenantInfo.getWarningCount(), isConnected);
            tenantStatistics.setTenantErrorCount(tenantInfo.getErrorCount()).setTenantWarningCount(tenantInfo.getWarningCount())
                    .setTenantStatusOrder(tenantStatusOrder.getValue());

            ItemStatistics inventoryInfo = collectedData.getInventoryStatistics();
            tenantStatistics.setInventoryCount(inventoryInfo.getCount()).setInventoryErrorCount(inventoryInfo.getErrorCount())
                    .setInventoryWarningCount(inventoryInfo.getWarningCount())
                    .setInventoryStatusOrder(tenantStatisticService.getStatusOrder(inventoryInfo.getErrorCount(),
                            inventoryInfo.getWarningCount()));

            ItemStatistics transporterInfo = collectedData.getTransporterStatistics();
            tenantStatistics.setTransporterCount(transporterInfo.getCount()).setTransporterErrorCount(transporterInfo.getErrorCount())
                    .setTransporterWarningCount(transporterInfo.getWarningCount())
                    .setTransporterStatusOrder(tenantStatisticService.getStatusOrder(transporterInfo.getErrorCount(),
                            transporterInfo.getWarningCount()));

            RepositoryStatistics repositoryStatistics = collectedData.getRepositoryStatistics();
            tenantStatistics.setRepositoryCount(repositoryStatistics.getCount()).setRepositoryAvailableStorage(repositoryStatistics.getTotalStorage())
                    .setRepositoryUsedStorage(repositoryStatistics.getUsedStorage())
                    .setRepositoryAllocatedAvailableStorage(repositoryStatistics.getAllocatedTotalStorage())
                    .setRepositoryAllocatedUsedStorage(repositoryStatistics.getAllocatedUsedStorage())
                    .setRepositoryErrorCount(repositoryStatistics.getErrorCount()).setRepositoryWarningCount(repositoryStatistics.getWarningCount())
                    .setRepositoryStatusOrder(tenantStatisticService.getStatusOrder(repositoryStatistics.getErrorCount(), repositoryStatistics.getWarningCount()));

            ItemStatistics jobInfo = collectedData.getJobStatistics();
            tenantStatistics.setJobCount(jobInfo.getCount());
            tenantStatistics.setJobErrorCount(jobInfo.getErrorCount()).setJobWarningCount(jobInfo.getWarningCount())
                    .setJobStatusOrder(tenantStatisticService.getStatusOrder(jobInfo.getErrorCount(), jobInfo.getWarningCount()));

            // Other sources get only error and warning counts, with no item count or status order,
            // unlike the categories above.
            ItemStatistics otherInfo = collectedData.getOtherStatistics();
            tenantStatistics.setOtherSourceErrorCount(otherInfo.getErrorCount()).setOtherSourceWarningCount(otherInfo.getWarningCount());

            tenantStatistics.setTotalActivitiesRunning(collectedData.getRunningActivityCount());
        }

        // Finish time is stamped last, so the span from start to finish covers the lookups and the
        // connectivity check.
        tenantStatistics.setFinishedTime(DatetimeUtils.getCurrentDatetime());
        return tenantStatistics;
    }
}
