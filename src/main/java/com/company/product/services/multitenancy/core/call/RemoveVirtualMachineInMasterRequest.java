/*
 * Immutable value that names a master virtual machine to remove, the tenant it came from and its
 * hypervisor type; the generated constructor takes them in field order: vid, tenantUuid, hvType.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Removes from the master the virtual machine that a tenant no longer has.
 */
@Getter
@ToString
@AllArgsConstructor
public class RemoveVirtualMachineInMasterRequest {
    /**
     * The master's vid of the virtual machine.
     */
    private final String vid;
    private final String tenantUuid;
    private final CommonConstants.HvType hvType;
}
