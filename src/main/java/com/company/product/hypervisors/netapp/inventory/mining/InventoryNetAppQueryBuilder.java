/*
 * Builds the inventory search query for NetApp discovery items by passing the fixed table, the
 * NetApp type and the search text to the shared template.
 */
package com.company.product.hypervisors.netapp.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * Inventory items hypervisor query builder
 */
public class InventoryNetAppQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        // A null third argument leaves that template parameter unset.
        return buildQueryTemplate("netapp_DiscoveryItems", CommonConstants.HvType.NETAPP, null, searchText);
    }
}
