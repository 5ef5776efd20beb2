/*
 * Builds the Azure part of the inventory search query. It passes the azure_DiscoveryItems source,
 * the AZURE hypervisor type and the search text to buildQueryTemplate.
 */
package com.company.product.hypervisors.azure.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * The subquery of the inventory mining that lists the Azure discovery items.
 */
public class InventoryAzureQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("azure_DiscoveryItems", CommonConstants.HvType.AZURE, null, searchText);
    }
}
