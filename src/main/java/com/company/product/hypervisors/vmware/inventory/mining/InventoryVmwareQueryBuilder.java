/*
 * Builds SQL fragments for inventory search over VMware data. One is a full query over the VMware
 * discovery items table, built by the shared template. The other is a CASE expression that turns
 * an item type value into its display label.
 */
package com.company.product.hypervisors.vmware.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

/**
 * Queries to fetch vCenters and ESXi hosts matching a given search text.
 */
public class InventoryVmwareQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("vmware_DiscoveryItems", CommonConstants.HvType.VMWARE, "MASTERTENANTVID",
                searchText);
    }

    @Override
    public String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
        // In MessageFormat, doubled quotes yield one quote, so ''{1}'' becomes a quoted SQL
        // literal and '''' becomes the empty literal ''.
        String sql = " (CASE "
                + "  WHEN o.TYPE={0} THEN ''{1}''"
                + "    WHEN o.TYPE={2} THEN ''{3}''"
                + "    ELSE '''' END) ";
        // Types are compared by enum ordinal, so reordering TYPE changes the generated SQL.
        return MessageFormat.format(sql,
                VmwareDiscoveryItem.TYPE.VC.ordinal(), getItemTypeDisplay(hvType, VmwareDiscoveryItem.TYPE.VC.name()),
                VmwareDiscoveryItem.TYPE.ESX.ordinal(), getItemTypeDisplay(hvType, VmwareDiscoveryItem.TYPE.ESX.name()));
    }
}
