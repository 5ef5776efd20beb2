/*
 * Supplies the inventory mining with the subquery over the wasabi_DiscoveryItems source, tagged
 * with the WASABI hypervisor type. The shared buildQueryTemplate builds it from the user's search
 * text, with its third argument left null.
 */
package com.company.product.hypervisors.wasabi.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * The subquery of the inventory mining that lists the Wasabi discovery items.
 */
public class InventoryWasabiQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("wasabi_DiscoveryItems", CommonConstants.HvType.WASABI, null, searchText);
    }
}
