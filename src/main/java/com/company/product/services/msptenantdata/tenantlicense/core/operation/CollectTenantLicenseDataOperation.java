/*
 * Plugs tenant license collection into the tenant data collection framework through three entry
 * points. For a tenant served locally, collection is handed to CollectTenantLicenseDataService,
 * which reads usage and allocation from the licensing services. For a remote tenant, the same kind
 * of data is fetched through MspPreLoadService by naming the management interface and its
 * collectTenantLicenseData call, and the static converter maps the remote reply into
 * TenantLicenseCollectedData. Both collect paths wrap the result, or any Throwable, in a
 * TenantDataCollectResponse instead of throwing, and saving is passed to
 * SaveCollectedTenantLicenseService.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.api.services.msptenantdata.tenantlicense.TenantLicenseManagement;
import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.settings.core.SettingsService;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup of the bean gets a new instance;
 * its own fields are only the injected services.
 */
@Component(CollectTenantLicenseDataOperation.BEAN_NAME)
@Scope("prototype")
public class  CollectTenantLicenseDataOperation implements CollectTenantDataOperationIntegration
{
    public static final String BEAN_NAME = "CollectTenantLicenseDataOperation";

    /**
     * Copies the license info of a remote response field by field into the local collected-data
     * type, so the remote and local paths hand save the same shape. It is static and shared by
     * every instance, and it holds no state between calls.
     */
    private static Function<CollectTenantLicenseDataResponse, TenantLicenseCollectedData> converter =
            new Function<CollectTenantLicenseDataResponse, TenantLicenseCollectedData>()
            {
                @Override
                public TenantLicenseCollectedData apply( CollectTenantLicenseDataResponse response)
                {
                    // A null license info in the response makes the mapping below throw a
                    // NullPointerException on its first getter.
                    return convertToTenantLicensesCollectedData(response.getTenantLicenseInfo());
                }

                private TenantLicenseCollectedData convertToTenantLicensesCollectedData(TenantLicenseInfo r)
                {
                    // getAllocatedOffice365Users feeds setAllocatedMicrosoft365Users further down;
                    // the two names carry the same count here.
                    return new TenantLicenseCollectedData()
                               .setUsedWorkloads(r.getUsedWorkloads())
                               .setUsedMicrosoft365Users(r.getUsedMicrosoft365Users())
                               .setUsedSockets(r.getUsedSockets())
                               .setUsedVms(r.getUsedVms())
                               .setUsedEC2Instances(r.getUsedEC2Instances())
                               .setUsedPhysicalServers(r.getUsedPhysicalServers())
                               .setUsedPhysicalWorkstations(r.getUsedPhysicalWorkstations())
                               .setUsedOracleDatabases(r.getUsedOracleDatabases())
                               .setUsedTotalNasSize(r.getUsedTotalNasSize())
                               .setUsedVmsForRtr(r.getUsedVmsForRtr())
                               .setUsedSocketsForRtr(r.getUsedSocketsForRtr())
                               .setUsedVmsForMonitoring(r.getUsedVmsForMonitoring())
                               .setUsedSocketsForMonitoring(r.getUsedSocketsForMonitoring())
                               .setAllocatedWorkloads(r.getAllocatedWorkloads())
                               .setAllocatedMicrosoft365Users(r.getAllocatedOffice365Users())
                               .setAllocated(r.getAllocated())
                               .setAllocatedProtectedVms(r.getAllocatedProtectedVms())
                               .setAllocatedEc2Instances(r.getAllocatedEc2Instances())
                               .setAllocatedPhysicalServers(r.getAllocatedPhysicalServers())
                               .setAllocatedPhysicalWorkstations(r.getAllocatedPhysicalWorkstations())
                               .setAllocatedOracleDatabases(r.getAllocatedOracleDatabases())
                               .setAllocatedMonitoring(r.getAllocatedMonitoring())
                               .setAllocatedTotalNasSize(r.getAllocatedTotalNasSize())
                               .setAllocatedWorkloadsForRtr(r.getAllocatedWorkloadsForRtr())
                               .setAllocatedProtectedVmsForRtr(r.getAllocatedProtectedVmsForRtr())
                               .setLimitMode(r.getLimitMode())
                               .setLicenseType(r.getLicenseType());
                }
            };

    @Autowired
    private CollectTenantLicenseDataService collectTenantLicenseDataService;

    @Autowired
    private SaveCollectedTenantLicenseService saveCollectedTenantLicenseService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;


    @Override
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request)
    {
        // Any Throwable, including one raised while reading the request, comes back as a failed
        // response, so the caller never sees an exception from this path.
        try {
            return collectTenantLicenseDataService.collect(request.getTenantId());
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request)
    {
        try {
            // Asks MspPreLoadService for the result of collectTenantLicenseData for this tenant,
            // passing the management interface's simple class name to identify the target, a wait
            // limit and the converter for the reply.
            TenantLicenseCollectedData data = mspPreLoadService.getDataFrom(TenantLicenseManagement.class.getSimpleName(),
                    "collectTenantLicenseData",
                    request.getTenantId(),
                    1000 * 60 * settingsService.getIntegerValue("services.mt.data.collect.remote.max.wait.time.config",
                            CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME),
                    converter);
            // No null check is made, so whatever getDataFrom returns is passed to finish as is.
            return TenantDataCollectResponse.finish(data);
        } catch (Throwable t){
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request)
    {
        // No catch is needed here because SaveCollectedTenantLicenseService.save already turns
        // failures into a failed response.
        return saveCollectedTenantLicenseService.save(request);
    }
}
