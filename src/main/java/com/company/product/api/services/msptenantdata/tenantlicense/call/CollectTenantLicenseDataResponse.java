/*
 * Wraps one TenantLicenseInfo as a tenant's collected license data.
 */
package com.company.product.api.services.msptenantdata.tenantlicense.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The license usage that a tenant collected for its MSP.
 */
@Data
@Accessors(chain = true)
public class CollectTenantLicenseDataResponse {

    private TenantLicenseInfo tenantLicenseInfo;
}
