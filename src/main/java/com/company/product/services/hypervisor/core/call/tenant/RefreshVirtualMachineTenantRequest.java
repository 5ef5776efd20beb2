/*
 * Names the master machine by masterVidVm, the tenant by tenantUuid and the platform by hvType,
 * through chained setters with no defaults.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes a tenant's copy of a virtual machine of the master inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshVirtualMachineTenantRequest {

    private String masterVidVm;
    private String tenantUuid;
    private CommonConstants.HvType hvType;
}
