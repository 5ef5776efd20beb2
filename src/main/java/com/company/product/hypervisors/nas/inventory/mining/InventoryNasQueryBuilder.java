/*
 * Builds the NAS inventory search query by passing the NAS discovery-item table and the NAS
 * hypervisor type to the shared template, together with the user's search text.
 */
package com.company.product.hypervisors.nas.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * Inventory items hypervisor query builder
 */
public class InventoryNasQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate(NasConstants.TABLE_DISCOVERY_ITEM, CommonConstants.HvType.NAS, null, searchText);
    }
}
