/*
 * Exposes tenant license data to remote callers through the TenantLicenseManagement contract as a
 * thin layer over the license services. collectTenantLicenseData asks
 * CollectTenantLicenseDataService for figures for the identifier from
 * MultitenancyInfoService.getTenantIdentifier() and copies them into a TenantLicenseInfo response.
 * getListTenantLicense turns the request filter into criteria and lets TenantLicenseService return
 * the matching page. Both public methods wrap any Throwable raised by their delegates in
 * TenantLicenseManagementException, so callers handle one checked exception type. Nothing is kept
 * between calls except the injected services.
 */
package com.company.product.services.msptenantdata.tenantlicense.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.tenantlicense.TenantLicenseManagement;
import com.company.product.api.services.msptenantdata.tenantlicense.TenantLicenseManagementException;
import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseInfo;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseListRequest;
import com.company.product.api.services.msptenantdata.tenantlicense.dto.TenantLicenseBasicInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msptenantdata.tenantlicense.core.TenantLicenseService;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenseFilter;
import com.company.product.services.msptenantdata.tenantlicense.core.operation.CollectTenantLicenseDataService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(value = TenantLicenseManagement.class)
public class TenantLicenseFacade implements TenantLicenseManagement {

    @Autowired
    private TenantLicenseService tenantLicenseService;

    @Autowired
    private CollectTenantLicenseDataService collectTenantLicenseDataService;

    @Autowired
    protected LicensingService licensingService;

    /**
     * Consulted only when the list is sorted by an allocated column; see getListTenantLicense.
     */
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({ "PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS" })
    public CollectTenantLicenseDataResponse collectTenantLicenseData() throws TenantLicenseManagementException {
        try {
            // The collector's result may be null, in which case the converter returns an empty
            // info object rather than null.
            TenantLicenseCollectedData collectedData = collectTenantLicenseDataService
                    .doCollect(MultitenancyInfoService.getTenantIdentifier());
            return new CollectTenantLicenseDataResponse()
                    .setTenantLicenseInfo(convertToTenantLicensesInfo(collectedData));
        } catch (Throwable t) {
            throw new TenantLicenseManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, value = true)
    @Secured({ "PERMISSION_MANAGE_TENANTS", "PERMISSION_VIEW_TENANTS" })
    public ListResponse<TenantLicenseBasicInfoDto> getListTenantLicense(TenantLicenseListRequest request)
            throws TenantLicenseManagementException {
        try {
            // A null request, or a request without a filter, falls back to a fresh DataFilter, so
            // the code below never dereferences a null filter.
            final DataFilter filter = request != null && request.getFilter() != null
                    ? request.getFilter()
                    : new DataFilter();
            // Stays empty unless the sort needs connected tenants, so the service always receives
            // a non-null collection.
            Collection<String> connectedTenantUuidList = new ArrayList<String>();
            String sort = filter.getSort();
            // Calling equals on the constant's field means a null sort yields false and no lookup
            // happens. For example, a sort equal to the ALLOCATEDWORKLOADS field triggers the
            // lookup, and any other sort skips it.
            if (TenantLicenseFilter.ALLOCATEDWORKLOADS.getField().equals(sort)
                    || TenantLicenseFilter.ALLOCATEDM365USERS.getField().equals(sort)) {
                connectedTenantUuidList = remoteTenantConnectionInfoService.getConnectedTenantUuids();
            }
            // FilterUtils.convertCriteria maps the UI filter onto TenantLicenseFilter fields
            // before the query runs.
            ListResult result = tenantLicenseService.getTenantLicenseByCriteria(
                    FilterUtils.convertCriteria(TenantLicenseFilter.class, filter),
                    connectedTenantUuidList);

            // The total count is narrowed to int for the response, and the list is passed through
            // as returned.
            return new ListResponse(result.getList(), result.getTotalCount().intValue());
        } catch (Throwable t) {
            throw new TenantLicenseManagementException(t);
        }
    }

    private TenantLicenseInfo convertToTenantLicensesInfo(TenantLicenseCollectedData collectedData) {
        // Null collected data gives an empty TenantLicenseInfo instead of null, so the response
        // always carries an info object.
        if (collectedData == null) {
            return new TenantLicenseInfo();
        }
        // Copies field by field. The allocated Microsoft 365 user count goes through
        // setAllocatedOffice365Users, and the bare getAllocated value goes through setAllocated,
        // so renaming either side means checking both ends.
        return new TenantLicenseInfo()
                // Used
                .setUsedWorkloads(collectedData.getUsedWorkloads())
                .setUsedMicrosoft365Users(collectedData.getUsedMicrosoft365Users())
                .setUsedSockets(collectedData.getUsedSockets())
                .setUsedVms(collectedData.getUsedVms())
                .setUsedEC2Instances(collectedData.getUsedEC2Instances())
                .setUsedPhysicalServers(collectedData.getUsedPhysicalServers())
                .setUsedPhysicalWorkstations(collectedData.getUsedPhysicalWorkstations())
                .setUsedOracleDatabases(collectedData.getUsedOracleDatabases())
                .setUsedTotalNasSize(collectedData.getUsedTotalNasSize())
                .setUsedVmsForRtr(collectedData.getUsedVmsForRtr())
                .setUsedSocketsForRtr(collectedData.getUsedSocketsForRtr())
                .setUsedVmsForMonitoring(collectedData.getUsedVmsForMonitoring())
                .setUsedSocketsForMonitoring(collectedData.getUsedSocketsForMonitoring())
                // Allocated
                .setAllocatedWorkloads(collectedData.getAllocatedWorkloads())
                .setAllocatedOffice365Users(collectedData.getAllocatedMicrosoft365Users())
                .setAllocated(collectedData.getAllocated())
                .setAllocatedEc2Instances(collectedData.getAllocatedEc2Instances())
                .setAllocatedPhysicalServers(collectedData.getAllocatedPhysicalServers())
                .setAllocatedPhysicalWorkstations(collectedData.getAllocatedPhysicalWorkstations())
                .setAllocatedOracleDatabases(collectedData.getAllocatedOracleDatabases())
                .setAllocatedMonitoring(collectedData.getAllocatedMonitoring())
                .setAllocatedTotalNasSize(collectedData.getAllocatedTotalNasSize())
                .setAllocatedWorkloadsForRtr(collectedData.getAllocatedWorkloadsForRtr())
                .setAllocatedProtectedVmsForRtr(collectedData.getAllocatedProtectedVmsForRtr())
                .setLicenseType(collectedData.getLicenseType())
                .setLimitMode(collectedData.getLimitMode());
    }

}
