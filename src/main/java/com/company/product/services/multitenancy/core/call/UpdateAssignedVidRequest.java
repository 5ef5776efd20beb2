/*
 * Immutable value built by the generated constructor in field order masterVid, parentVidInMaster,
 * tenantUuid, hvType; it names the item, its new parent in the master, the tenant and the
 * hypervisor type.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Records in the tenant's inventory reference that an item assigned from the master now lies below another parent.
 */
@Getter
@ToString
@AllArgsConstructor
public class UpdateAssignedVidRequest {
    /**
     * The master's vid of the item that the tenant's item copies.
     */
    private final String masterVid;
    private final String parentVidInMaster;
    private final String tenantUuid;
    private final CommonConstants.HvType hvType;
}
