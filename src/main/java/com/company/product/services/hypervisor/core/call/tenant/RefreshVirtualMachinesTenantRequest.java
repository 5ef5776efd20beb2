/*
 * Batch form of the single-machine refresh: masterVidVms lists the master machines, all for one
 * tenant and one hvType.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refreshes a tenant's copies of virtual machines of the master inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshVirtualMachinesTenantRequest {

    private List<String> masterVidVms;
    private String tenantUuid;
    private CommonConstants.HvType hvType;
}
