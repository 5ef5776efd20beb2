/*
 * Carries a tenant's used and allocated license units, its license type and limit mode. Counts are
 * Integer and NAS sizes are Long; all are boxed, so any can be null.
 */
package com.company.product.api.services.msptenantdata.tenantlicense.call;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The used and allocated license units of a tenant, with its license type and limit mode.
 */
@Data
@Accessors(chain = true)
public class TenantLicenseInfo {

    private Integer usedWorkloads;

    /**
     * Named Microsoft365 here but Office365 on the allocated side and M365 in
     * TenantLicenseBasicInfoDto, so mapping must pair them by hand.
     */
    private Integer usedMicrosoft365Users;

    private Integer usedSockets;

    private Integer usedVms;

    /**
     * Spelled EC2 here and Ec2 on allocatedEc2Instances and in TenantLicenseBasicInfoDto.
     */
    private Integer usedEC2Instances;

    private Integer usedPhysicalServers;

    private Integer usedPhysicalWorkstations;

    private Integer usedOracleDatabases;

    /**
     * Long, as is allocatedTotalNasSize.
     */
    private Long usedTotalNasSize;

    private Integer usedVmsForRtr;

    private Integer usedSocketsForRtr;

    private Integer usedVmsForMonitoring;

    private Integer usedSocketsForMonitoring;

    private Integer allocatedWorkloads;

    private Integer allocatedOffice365Users;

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

    private LicensingConstants.TYPE licenseType;

    private LicensingConstants.LIMIT_MODE limitMode;
}
