/*
 * Mutable holder for one tenant's license figures: used and allocated counts per workload kind,
 * plus license type and limit mode. Lombok builds getters and chainable setters, so setters return
 * this, as in new TenantLicenseCollectedData().setUsedVms(3).setUsedSockets(2). Every field is a
 * boxed type, so a figure that was never set stays null and prints as "null".
 */
package com.company.product.services.msptenantdata.tenantlicense.core.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSingle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@Getter
public class TenantLicenseCollectedData implements TenantDataCollectedSingle {

    /**
     * Used and allocated counts come in pairs for several workload kinds, but not every used field
     * has an allocated partner.
     */
    private Integer usedWorkloads;

    private Integer allocatedWorkloads;

    private Integer usedMicrosoft365Users;

    private Integer allocatedMicrosoft365Users;

    private Integer usedSockets;

    private Integer usedVms;

    private Integer usedEC2Instances;

    private Integer usedPhysicalServers;

    private Integer usedPhysicalWorkstations;

    private Integer usedOracleDatabases;

    /**
     * NAS size is a Long, unlike the Integer counts, so it can hold values past Integer.MAX_VALUE.
     */
    private Long usedTotalNasSize;

    /**
     * The ForRtr and ForMonitoring fields are kept apart from the plain usedSockets and usedVms
     * counts.
     */
    private Integer usedSocketsForRtr;

    private Integer usedVmsForRtr;

    private Integer usedVmsForMonitoring;

    private Integer usedSocketsForMonitoring;

    /**
     * Used as it stands, with no suffix naming a workload kind.
     */
    private Integer allocated;

    private Integer allocatedProtectedVms;

    private Integer allocatedEc2Instances;

    private Integer allocatedPhysicalServers;

    private Integer allocatedPhysicalWorkstations;

    private Integer allocatedOracleDatabases;

    private Integer allocatedMonitoring;

    private Long allocatedTotalNasSize;

    private Integer allocatedWorkloadsForRtr;

    private Integer allocatedProtectedVmsForRtr;

    /**
     * Both enum fields come from LicensingConstants and are null until set.
     */
    private LicensingConstants.TYPE licenseType;

    private LicensingConstants.LIMIT_MODE limitMode;

    /**
     * Written by hand rather than generated by Lombok, so any new field must be added here too or
     * it will be left out of logs.
     */
    @Override
    public String toString() {
        // Fields print in declaration order as name=value pairs inside braces.
        return "TenantLicenseCollectedData{" +
                "usedWorkloads=" + usedWorkloads +
                ", allocatedWorkloads=" + allocatedWorkloads +
                ", usedMicrosoft365Users=" + usedMicrosoft365Users +
                ", allocatedMicrosoft365Users=" + allocatedMicrosoft365Users +
                ", usedSockets=" + usedSockets +
                ", usedVms=" + usedVms +
                ", usedEC2Instances=" + usedEC2Instances +
                ", usedPhysicalServers=" + usedPhysicalServers +
                ", usedPhysicalWorkstations=" + usedPhysicalWorkstations +
                ", usedOracleDatabases=" + usedOracleDatabases +
                ", usedTotalNasSize=" + usedTotalNasSize +
                ", usedSocketsForRtr=" + usedSocketsForRtr +
                ", usedVmsForRtr=" + usedVmsForRtr +
                ", usedVmsForMonitoring=" + usedVmsForMonitoring +
                ", usedSocketsForMonitoring=" + usedSocketsForMonitoring +
                ", allocated=" + allocated +
                ", allocatedProtectedVms=" + allocatedProtectedVms +
                ", allocatedEc2Instances=" + allocatedEc2Instances +
                ", allocatedPhysicalServers=" + allocatedPhysicalServers +
                ", allocatedPhysicalWorkstations=" + allocatedPhysicalWorkstations +
                ", allocatedOracleDatabases=" + allocatedOracleDatabases +
                ", allocatedMonitoring=" + allocatedMonitoring +
                ", allocatedTotalNasSize=" + allocatedTotalNasSize +
                ", allocatedWorkloadsForRtr=" + allocatedWorkloadsForRtr +
                ", allocatedProtectedVmsForRtr=" + allocatedProtectedVmsForRtr +
                ", licenseType=" + licenseType +
                ", limitMode=" + limitMode +
                '}';
    }
}
