/*
 * Persists a collected tenant license snapshot as a TenantLicenses entity tied to its Tenant. save
 * is the entry point: it skips storing when the request carries no collected data, and it turns
 * any Throwable into a failed TenantDataCollectedSaveResponse rather than throwing.
 * convertToTenantLicenses looks up the tenant and any record already stored for it by tenant uuid.
 * It then copies every collected field onto that record, or onto a new one, and stamps the update
 * time.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.msptenantdata.tenantlicense.core.model.TenantLicenses;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveCollectedTenantLicenseService
{
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request)
    {
        try {
            // A request without collected data is still reported as a success, with nothing
            // written.
            if (request.getCollectedData() != null) {
                gr.save(convertToTenantLicenses(request));
            }
            return TenantDataCollectedSaveResponse.succeed();
        } catch (Throwable t) {
            // Covers a TenantServiceException from the tenant lookup, a failing query or save, and
            // collected data of the wrong type, since the cast below throws ClassCastException.
            return TenantDataCollectedSaveResponse.failed(t);
        }
    }

    private TenantLicenses convertToTenantLicenses(TenantDataCollectedSaveRequest request)
            throws TenantServiceException
    {
        // The request carries its collected data as a general type, so the cast assumes it came
        // from the tenant license collection path.
        TenantLicenseCollectedData collectedData = ((TenantLicenseCollectedData) request.getCollectedData());
        // This one uuid keys both the tenant lookup and the license record lookup.
        String tid = request.getTenantDataCollectDto().getUuid();
        Tenant tenant = tenantService.getTenantByUuid(tid);
        // Joins through the tenant alias so the record is matched on tenant.uuid.
        TenantLicenses tenantLicenses = (TenantLicenses) gr.getSingleByAttribute(TenantLicenses.class,
                Restriction.withAlias(new String[]{"tenant"}),
                new Object[]{"tenant.uuid", tid}
        );

        // An existing record for the tenant is reused and overwritten, and a new entity is built
        // only when none is found; setTenant below attaches either one to the tenant.
        if (tenantLicenses == null) {
            tenantLicenses = new TenantLicenses();
        }
        // Every collected field is copied across, with the ...Microsoft365Users values going to
        // the M365 setters and the limit mode to setLicensingLimitMode. The updated time records
        // when this save ran, not when the data was collected.
        tenantLicenses
            .setTenant(tenant)
            .setUsedWorkloads(collectedData.getUsedWorkloads())
            .setAllocatedWorkloads(collectedData.getAllocatedWorkloads())
            .setUsedM365Users(collectedData.getUsedMicrosoft365Users())
            .setAllocatedM365Users(collectedData.getAllocatedMicrosoft365Users())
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
            .setAllocated(collectedData.getAllocated())
            .setAllocatedProtectedVms(collectedData.getAllocatedProtectedVms())
            .setAllocatedEc2Instances(collectedData.getAllocatedEc2Instances())
            .setAllocatedPhysicalServers(collectedData.getAllocatedPhysicalServers())
            .setAllocatedPhysicalWorkstations(collectedData.getAllocatedPhysicalWorkstations())
            .setAllocatedOracleDatabases(collectedData.getAllocatedOracleDatabases())
            .setAllocatedMonitoring(collectedData.getAllocatedMonitoring())
            .setAllocatedTotalNasSize(collectedData.getAllocatedTotalNasSize())
            .setAllocatedWorkloadsForRtr(collectedData.getAllocatedWorkloadsForRtr())
            .setAllocatedProtectedVmsForRtr(collectedData.getAllocatedProtectedVmsForRtr())
            .setLicenseType(collectedData.getLicenseType())
            .setLicensingLimitMode(collectedData.getLimitMode())
            .setUpdatedTime(DatetimeUtils.getCurrentDatetime());
        // Returned without being stored; save persists it through gr.save.
        return tenantLicenses;
    }
}
