/*
 * Supplies the AWS part of the inventory mining SQL. buildQuery passes the AWS discovery item
 * table and the AWS hypervisor type to the shared template. buildItemTypeDisplayFrom builds the
 * CASE expression that turns the stored TYPE column into a readable name.
 */
package com.company.product.hypervisors.aws.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

/**
 * The subquery of the inventory mining that lists the AWS discovery items, each shown with the
 * name of its account type (normal, GovCloud, China).
 */
public class InventoryAwsQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        // The null argument and searchText go unchanged into the template that the interface
        // provides.
        return buildQueryTemplate(AwsConstants.TABLE_DISCOVERY_ITEM, CommonConstants.HvType.AWS, null, searchText);
    }

    /**
     * The account type is stored by ordinal, so each ordinal is compared as text and mapped to the
     * display name of its type.
     */
    @Override
    public String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        StringBuilder sql = new StringBuilder(" (CASE ");
        for (AwsDiscoveryItem.TYPE type : AwsDiscoveryItem.TYPE.values()) {
            // Single quotes in a display name are doubled so that the text stays a valid SQL
            // literal. With two constants the result reads (CASE WHEN o.TYPE='0' THEN '…' WHEN
            // o.TYPE='1' THEN '…' ELSE '' END).
            sql.append("WHEN o.TYPE='").append(type.ordinal()).append("' THEN '")
                    .append(getItemTypeDisplay(hvType, type.name()).replace("'", "''")).append("' ");
        }
        // A TYPE value that matches no ordinal shows as an empty string, not as NULL.
        return sql.append("ELSE '' END) ").toString();
    }
}
