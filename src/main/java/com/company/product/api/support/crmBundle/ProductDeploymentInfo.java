/*
 * Deployment data of the CRM bundle: version and build strings, the license, per-HV_TYPE job
 * allocations and the discovered inventory.
 */
package com.company.product.api.support.crmBundle;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ProductDeploymentInfo {

    private String version;

    private String build;

    private String deploymentUuid;

    private boolean multitenancyEnabled;

    private LicenseInfo licenseInfo;

    private Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> jobAllocationInfoMap;

    private InventoryInfo inventoryInfo;
}
