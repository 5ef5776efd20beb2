/*
 * Builds SQL fragments for listing Proxmox inventory items. buildQuery hands the shared query
 * template the Proxmox discovery-items table, the PROXMOX hypervisor type and the caller's filter.
 * buildItemTypeDisplayFrom emits a CASE expression that maps stored TYPE ordinals to display
 * labels.
 */
package com.company.product.hypervisors.proxmox.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryProxmoxQueryBuilder
        implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String oddsFilter) {

        return buildQueryTemplate(
                "proxmox_DiscoveryItems",
                CommonConstants.HvType.PROXMOX, null, oddsFilter);
    }

    @Override
    public String buildItemTypeDisplayFrom(CommonConstants.HvType rt) {

        // MessageFormat treats a single quote as an escape, so each doubled quote comes out as one
        // literal quote and the ELSE branch yields an empty SQL string. If HOST's ordinal were 0,
        // the first branch would read WHEN o.TYPE='0' THEN 'label'.
        String select = " (CASE "
                + "  WHEN o.TYPE=''{0}'' THEN ''{1}''"
                + "    WHEN o.TYPE=''{2}'' THEN ''{3}''"
                + "    ELSE '''' END) ";

        return MessageFormat.format(select,
                ProxmoxDiscoveryItem.TYPE.HOST.ordinal(),
                getItemTypeDisplay(rt,
                        ProxmoxDiscoveryItem.TYPE.HOST.name()),
                ProxmoxDiscoveryItem.TYPE.CLUSTER.ordinal(),
                getItemTypeDisplay(rt,
                        ProxmoxDiscoveryItem.TYPE.CLUSTER.name()));
    }

}
