/*
 * Builds the inventory search subquery for vCloud through the shared hypervisor query template.
 */
package com.company.product.hypervisors.vcloud.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * The inventory search subquery over the vCloud Director discovery items; they have one kind, so
 * each gets the default item type display.
 */
public class InventoryVcloudQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        // The discovery-item table and the vCloud hypervisor type select the rows, null fills the
        // template's third argument, and searchText is passed on unchanged.
        return buildQueryTemplate(VcloudConstants.TABLE_DISCOVERY_ITEM, CommonConstants.HvType.VCLOUD, null, searchText);
    }
}
