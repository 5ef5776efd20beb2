/*
 * Supplies the inventory search subquery for Nutanix items by handing the discovery item table,
 * the Nutanix hypervisor type and the unchanged search text to the shared buildQueryTemplate.
 */
package com.company.product.hypervisors.nutanix.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * The inventory search subquery over the Nutanix discovery items; they have one kind, so each gets
 * the default item type display.
 */
public class InventoryNutanixQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate(NutanixConstants.TABLE_DISCOVERY_ITEM, CommonConstants.HvType.NUTANIX, null, searchText);
    }
}
