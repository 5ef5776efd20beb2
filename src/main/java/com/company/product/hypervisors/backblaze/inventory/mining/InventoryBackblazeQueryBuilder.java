/*
 * Gives the inventory mining its Backblaze part. The query runs over the discovery item table for
 * the Backblaze type, using the given search text, and is built by the interface's shared
 * template.
 */
package com.company.product.hypervisors.backblaze.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * The subquery of the inventory mining that lists the Backblaze discovery items.
 */
public class InventoryBackblazeQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("backblaze_DiscoveryItems", CommonConstants.HvType.BACKBLAZE, null, searchText);
    }
}
