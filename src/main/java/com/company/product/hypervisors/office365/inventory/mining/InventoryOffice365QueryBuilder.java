/*
 * Builds the inventory search query for Microsoft 365 discovery items from the shared template of
 * InventoryHypervisorQueryBuilder.
 */
package com.company.product.hypervisors.office365.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * Inventory query builder for Microsoft 365 discovery items, which are not assigned to tenants.
 * Every item gets the default label.
 */
public class InventoryOffice365QueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        // Only searchText varies between calls. The name, the hypervisor type and the null third
        // argument are fixed.
        return buildQueryTemplate("office365_DiscoveryItems", CommonConstants.HvType.OFFICE365, null, searchText);
    }
}
