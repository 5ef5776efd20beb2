/*
 * Pairs a count query with a paged read of discovery items; the count is what getDiscoveryItems
 * takes as the total of all matches.
 */
package com.company.product.services.inventory.mining.integration;

import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

/**
 * Reads the discovery items of every hypervisor type from the database, in the SQL of one
 * database type.
 */
public interface InventoryMiningIntegration {

    /**
     * One page of the items that match the request; the total of all matches is given, so the
     * page can be placed.
     */
    List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount);

    /**
     * The number of all items matching the request, the total that getDiscoveryItems expects.
     */
    long countDiscoveryItems(GetDiscoveryItemListRequest request);
}
