/*
 * Supplies the inventory mining subquery for S3 compatible items by filling the shared template
 * with a table name, the S3_COMPATIBLE type, null and the search text.
 */
package com.company.product.hypervisors.s3compatible.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * The subquery of the inventory mining that lists the S3Compatible discovery items.
 */
public class InventoryS3CompatibleQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        // The search text is passed through unchanged; the template builds the query from it.
        return buildQueryTemplate("s3Compatible_DiscoveryItems", CommonConstants.HvType.S3_COMPATIBLE, null, searchText);
    }
}
