/*
 * Chained setters; the item is named by its vid, the tenant and the platform type, and several
 * transporter hosts can leave with it.
 */
package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a tenant's copy of a master discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveDiOutOfLocalTenantRequest {

    private String vid;
    private String tenantUuid;
    private CommonConstants.HvType hvType;
    /** Vids of the master's transporter hosts that leave the tenant with the item. */
    private List<String> transporterHostMasterVid;
}
