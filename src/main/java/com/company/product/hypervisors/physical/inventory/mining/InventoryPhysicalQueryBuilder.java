/*
 * Builds the physical-host variants of the inventory search SQL. buildQuery passes a fixed table
 * name, the PHYSICAL hypervisor type and a tenant column into the inherited template.
 * buildItemTypeDisplayFrom produces a SQL CASE that maps a discovery item's stored TYPE to a
 * display label.
 */
package com.company.product.hypervisors.physical.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryPhysicalQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("physical_DiscoveryItems", CommonConstants.HvType.PHYSICAL, "MASTERTENANTVID", searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
        // In MessageFormat a doubled single quote emits one literal quote, so ''{0}'' becomes a
        // quoted SQL literal around the value and '''' becomes an empty-string literal for
        // unmatched types.
        String sql = " (CASE "
                + "  WHEN o.TYPE=''{0}'' THEN ''{1}''  "
                + "  WHEN o.TYPE=''{2}'' THEN ''{3}''  "
                + "  ELSE '''' END) ";
        // Types are matched by enum ordinal, so if LINUX has ordinal 0 the first branch reads WHEN
        // o.TYPE='0'.
        return MessageFormat.format(sql,
                PhysicalDiscoveryItem.TYPE.LINUX.ordinal(), getItemTypeDisplay(hvType, PhysicalDiscoveryItem.TYPE.LINUX.name()),
                PhysicalDiscoveryItem.TYPE.WINDOWS.ordinal(), getItemTypeDisplay(hvType, PhysicalDiscoveryItem.TYPE.WINDOWS.name())
        );
    }

}
