/*
 * Immutable triple built in the order deletedItem, removingParent, tenantUuid. The item can be any
 * Identifiable; the parent is a CanAssignToTenant.
 */
package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An item of a tenant's inventory that is being deleted, with the parent being removed and the tenant.
 */
@AllArgsConstructor
@Getter
public class DeletedAssignedItem {

    private Identifiable deletedItem;
    private CanAssignToTenant removingParent;
    private String tenantUuid;
}
