/*
 * Builds a tenant's license snapshot from the local licensing services: the tenant's current
 * resource usage plus the units allocated to it, together with the license type and limit mode.
 * collect is the outward entry point and turns the result or any Throwable into a
 * TenantDataCollectResponse, while doCollect does the work and may throw. Allocation normally
 * comes from LicensedUnitsManagementService. On a master tenant with multitenancy disabled, it is
 * instead built from the licensing service's available resources by
 * convertAvailableResourceToAllocationInfo, which supports only the socket and VM limit modes.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectTenantLicenseDataService
{
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired
    private LicensedUnitsManagementService licensedUnitsManagementService;

    @Autowired
    private LicensingService licensingService;

    /**
     * Never throws: an unsupported limit mode, a null service result or any other failure becomes
     * a failed response.
     */
    public TenantDataCollectResponse collect(String tid)
    {
        try
        {
            return TenantDataCollectResponse.finish(doCollect(tid));
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    public TenantLicenseCollectedData doCollect(String tid) throws FeatureNotSupportedException
    {
        TenantLicenseCollectedData collectedData = new TenantLicenseCollectedData();
        AllocationInfo allocationInfo;
        // Read once and used both to choose how the master path derives allocation and as the
        // recorded limit mode, so the two agree within one call.
        LicensingConstants.LIMIT_MODE limitMode = licensingService.getLicensingMode();
        //Always get Allocated from master tenant for MT Mode disabled
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()){
            ResourceUsageSummaryResponse usageSummary = licensingService.getAvailableResource();
            allocationInfo = convertAvailableResourceToAllocationInfo(usageSummary, limitMode);
        } else {
            // In multitenancy mode, or on a non-master tenant, allocation is the per-tenant figure
            // kept by LicensedUnitsManagementService.
            allocationInfo = licensedUnitsManagementService.getAllocatedUnits(tid);
        }
        ResourceUsageSummaryResponse usageInfo = licensingService.getResourceUsageSummary(tid);
        int usedVms = usageInfo.getVms();
        int usedEC2Instances = usageInfo.getEc2Instances();
        int usedPhysicalServers = usageInfo.getPhysicalServers();
        // Physical workstations are converted to workloads, not kept as a raw count, both in the
        // total below and in the stored usedPhysicalWorkstations.
        int usedPhysicalWorkstations = LicensingUtils
                .convertPhysicalWorkstationsToWorkloads(usageInfo.getPhysicalWorkstations());
        int usedOracleDatabases = usageInfo.getOracleDatabases();
        // Monitoring and RTR usage each add their VMs and sockets together; for example, 4 VMs and
        // 1 socket for monitoring count as 5.
        int usedMonitoring = usageInfo.getVmsForMonitoring() + usageInfo.getSocketsForMonitoring();
        int usedRtrWorkloads = usageInfo.getVmsForRtr() + usageInfo.getSocketsForRtr();

        // Sums every workload kind into one figure, while sockets and the 365-user count stay out
        // of it and are recorded separately. For example, 10 VMs, 2 instances, 3 servers, 1
        // database, monitoring 5 and RTR 3 give 24, plus whatever the workstation and NAS
        // conversions return.
        int totalUsedWorkloads = usedVms + usedEC2Instances + usedPhysicalServers +
                                 usedOracleDatabases +
                                 usedPhysicalWorkstations +
                                 LicensingUtils
                                         .convertNasToWorkloads(
                                             usageInfo.getTotalNasSize(), true).intValue() +
                                 usedMonitoring + usedRtrWorkloads;

        // The NAS size is stored raw here, even though the total above uses its converted value,
        // narrowed to int by intValue.
        collectedData
            .setUsedWorkloads(totalUsedWorkloads)
            .setUsedMicrosoft365Users(usageInfo.getOffice365Users())
            .setUsedSockets(usageInfo.getSockets())
            .setUsedVms(usedVms)
            .setUsedEC2Instances(usedEC2Instances)
            .setUsedPhysicalServers(usedPhysicalServers)
            .setUsedPhysicalWorkstations(usedPhysicalWorkstations)
            .setUsedOracleDatabases(usedOracleDatabases)
            .setUsedTotalNasSize(usageInfo.getTotalNasSize())
            .setUsedSocketsForRtr(usageInfo.getSocketsForRtr())
            .setUsedVmsForRtr(usageInfo.getVmsForRtr())
            .setUsedVmsForMonitoring(usageInfo.getVmsForMonitoring())
            .setUsedSocketsForMonitoring(usageInfo.getSocketsForMonitoring())
            .setAllocatedWorkloads(allocationInfo.getAllocatedWorkloads())
            .setAllocatedMicrosoft365Users(allocationInfo.getAllocatedOffice365Users())
            .setAllocated(allocationInfo.getAllocated())
            .setAllocatedProtectedVms(allocationInfo.getAllocatedProtectedVms())
            .setAllocatedEc2Instances(allocationInfo.getAllocatedEc2Instances())
            .setAllocatedPhysicalServers(allocationInfo.getAllocatedPhysicalServers())
            .setAllocatedPhysicalWorkstations(allocationInfo.getAllocatedPhysicalWorkstations())
            .setAllocatedOracleDatabases(allocationInfo.getAllocatedOracleDatabases())
            .setAllocatedMonitoring(allocationInfo.getAllocatedWorkloadsForMonitoring())
            .setAllocatedTotalNasSize(allocationInfo.getAllocatedTotalNasSize())
            .setAllocatedWorkloadsForRtr(allocationInfo.getAllocatedWorkloadsForRtr())
            .setAllocatedProtectedVmsForRtr(allocationInfo.getAllocatedProtectedVmsForRtr())
            .setLicenseType(licensingService.getLicenseType())
            .setLimitMode(limitMode);
        return collectedData;
    }

    /**
     * Builds an AllocationInfo from the licensing service's overall available resources, treating
     * what is available as what is allocated.
     */
    private AllocationInfo convertAvailableResourceToAllocationInfo(
            ResourceUsageSummaryResponse usageSummary, LicensingConstants.LIMIT_MODE limitMode)
    {
        int allocatedWorkloads = 0;
        int allocatedWorkloadsForRtr = 0;
        int allocatedWorkloadsForMonitoring = 0;
        int allocatedEc2Instances = 0;
        int allocatedPhysicalServers = 0;
        int allocatedPhysicalWorkstations = 0;
        int allocatedOffice365Users = 0;
        int allocatedOracleDatabases = 0;
        Long allocatedTotalNasSize = 0l;

        // The limit mode decides whether the workload, RTR and monitoring allocations come from
        // the socket counts or the VM counts. Any other mode throws FeatureNotSupportedException,
        // which collect reports as a failure.
        switch (limitMode) {
            case SOCKET:
                allocatedWorkloadsForRtr = usageSummary.getSocketsForRtr();
                allocatedWorkloadsForMonitoring = usageSummary.getSocketsForMonitoring();
                allocatedWorkloads = usageSummary.getSockets();
                break;
            case VM:
                allocatedWorkloadsForRtr = usageSummary.getVmsForRtr();
                allocatedWorkloadsForMonitoring = usageSummary.getVmsForMonitoring();
                allocatedWorkloads = usageSummary.getVms();
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        allocatedEc2Instances = usageSummary.getEc2Instances();
        allocatedPhysicalServers = usageSummary.getPhysicalServers();
        // Unlike the used count in doCollect, this workstation figure is the raw value from the
        // summary and is not converted to workloads.
        allocatedPhysicalWorkstations = usageSummary.getPhysicalWorkstations();
        allocatedOffice365Users = usageSummary.getOffice365Users();
        allocatedOracleDatabases = usageSummary.getOracleDatabases();
        allocatedTotalNasSize = usageSummary.getTotalNasSize();

        // Arguments are positional, and the second and tenth are passed as 0 on this path.
        return new AllocationInfo(
                allocatedWorkloads,
                0,
                allocatedEc2Instances,
                allocatedPhysicalServers,
                allocatedPhysicalWorkstations,
                allocatedOffice365Users,
                allocatedOracleDatabases,
                allocatedTotalNasSize,
                allocatedWorkloadsForRtr,
                0,
                allocatedWorkloadsForMonitoring
        );
    }
}
