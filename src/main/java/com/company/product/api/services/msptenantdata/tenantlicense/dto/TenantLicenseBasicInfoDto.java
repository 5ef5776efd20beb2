/*
 * Carries one row of the tenant license list: tenant identity and state, time since last
 * collection, and used and allocated units matching TenantLicenseInfo under partly different
 * names.
 */
package com.company.product.api.services.msptenantdata.tenantlicense.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A row of the tenant license list: the tenant, its state and its used and allocated license
 * units.
 */
@Data
@Accessors(chain = true)
public class TenantLicenseBasicInfoDto {

    private Long id;

    private String tenantUuid;

    private String tenantName;

    /**
     * Primitive, so it reads false when unset, as does connected.
     */
    private boolean disabled;

    /**
     * Boxed, so it alone of the state flags can be null.
     */
    private Boolean inaccessible;

    private boolean connected;

    private ApiConstants.TENANT_CONNECT_TYPE type;

    /**
     * Milliseconds since the license data was last collected.
     */
    private Long durationSinceLastDataCollection;

    /**
     * Separate from id, which identifies the tenant row.
     */
    private Long tenantLicenseId;

    private Integer usedWorkloads;

    /**
     * Maps from usedMicrosoft365Users in TenantLicenseInfo.
     */
    private Integer usedM365Users;

    private Integer usedSockets;

    private Integer usedVms;

    private Integer usedEc2Instances;

    private Integer usedPhysicalServers;

    private Integer usedPhysicalWorkstations;

    private Integer usedOracleDatabases;

    private Long usedTotalNasSize;

    private Integer usedVmsForMonitoring;

    private Integer usedSocketsForMonitoring;

    private Integer usedSocketsForRtr;

    private Integer usedVmsForRtr;

    private Integer allocatedWorkloads;

    /**
     * Maps from allocatedOffice365Users in TenantLicenseInfo.
     */
    private Integer allocatedM365Users;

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

    private LicensingConstants.LIMIT_MODE licensingLimitMode;

    private DateTime updatedTime;

    /**
     * Primitive boolean, so it reads false when unset.
     */
    private boolean trialLicense;
}
