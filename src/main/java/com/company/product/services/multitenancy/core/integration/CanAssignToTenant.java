package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.model.Identifiable;

/**
 * An inventory item that the master can assign to a tenant: the tenant holds a copy of the item
 * that points back at the master's item through its master tenant vid.
 */
public interface CanAssignToTenant {

    /**
     * The vid of the master's item that this tenant item copies, or null for an item of the
     * master itself.
     */
    String getMasterTenantVid();

    /**
     * A new, unsaved copy of this item for a tenant, pointing at the master's item.
     */
    Identifiable cloneInstance(String masterTenantVid);

    /**
     * Takes over the values of the master's item and returns this item.
     */
    Identifiable updateItem(Identifiable newItem);
}
