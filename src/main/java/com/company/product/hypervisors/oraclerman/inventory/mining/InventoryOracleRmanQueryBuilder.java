/*
 * Builds the inventory queries for Oracle RMAN discovery items: a search over the
 * oraclerman_DiscoveryItems table, and an SQL CASE that labels the stored TYPE column.
 */
package com.company.product.hypervisors.oraclerman.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

/**
 * Inventory query builder for Oracle RMAN discovery items, which are not assigned to tenants. Only
 * LINUX and WINDOWS items get a display label.
 */
public class InventoryOracleRmanQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("oraclerman_DiscoveryItems", CommonConstants.HvType.ORACLERMAN, null, searchText);
    }

    /**
     * TYPE is matched by enum ordinal, as the column stores it.
     */
    @Override
    public String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
        // MessageFormat turns each doubled quote into a single one, so ''{0}'' becomes a quoted
        // ordinal such as '0'. The ELSE branch gives an empty label for every type other than
        // LINUX and WINDOWS.
        String sql = " (CASE "
                + "  WHEN o.TYPE=''{0}'' THEN ''{1}''  "
                + "  WHEN o.TYPE=''{2}'' THEN ''{3}''  "
                + "  ELSE '''' END) ";
        return MessageFormat.format(sql,
                OracleRmanDiscoveryItem.TYPE.LINUX.ordinal(), getItemTypeDisplay(hvType, OracleRmanDiscoveryItem.TYPE.LINUX.name()),
                OracleRmanDiscoveryItem.TYPE.WINDOWS.ordinal(), getItemTypeDisplay(hvType, OracleRmanDiscoveryItem.TYPE.WINDOWS.name()));
    }
}
