/*
 * Carries what LicenseService.updateChildTenantLicense needs to build the tenant's license.
 * masterLicense supplies every property and the base of the UUID, and ownerName names the tenant
 * and feeds the derived UUID. Each non-null unit field replaces the matching master limit.
 */
package com.company.product.services.licensing.license.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The license of a tenant, derived from the master's license: the master's license and state,
 * and the units that the master allocated to the tenant.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class UpdateChildTenantLicenseRequest {

    private ProductLicense masterLicense;
    @ToString.Exclude
    private Map<LicensingConstants.PROPERTY, Object> masterProps;
    private String ownerName;

    /**
     * This value goes into VM_COUNT or SOCKET_COUNT depending on the master's TARGET_LIMIT_MODE.
     * The ForRtr and ForMonitoring fields below follow the same choice.
     */
    private Integer unitsShared;
    private Integer unitsSharedForRtr;
    private Integer unitsSharedForMonitoring;
    private Integer unitsEc2Instance;
    private Integer unitsPhysicalServer;
    private Integer unitsPhysicalWorkstation;
    private Integer unitsOffice365User;
    private Integer unitsOracleDatabase;
    private Long unitsNasSize;
    private Integer protectedVms;
    private Integer protectedVmsForRtr;
}
