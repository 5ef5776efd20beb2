/*
 * Supplies the Hyper-V parts of inventory search SQL: buildQuery hands the Hyper-V table name, the
 * HYPERV hypervisor type and the "MASTERTENANTVID" name to the shared buildQueryTemplate, and
 * buildItemTypeDisplayFrom builds a CASE expression that maps host and cluster type codes to their
 * display names.
 */
package com.company.product.hypervisors.hyperv.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryHypervQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String searchText) {
        return buildQueryTemplate("hyperv_DiscoveryItems", CommonConstants.HvType.HYPERV, "MASTERTENANTVID", searchText);
    }

    /**
     * Sets item type display for Host and Cluster types; any other type gets an empty string.
     * 
     * @param hvType
     * @return formatted SQL fragment.
     */
    @Override
    public String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
        // MessageFormat turns each doubled quote into one, so ''{0}'' becomes a quoted SQL literal
        // and '''' becomes '', an empty SQL string for all other types.
        String sql = " (CASE   "
                     + "WHEN o.TYPE=''{0}'' THEN ''{1}'' "
                     + "   WHEN o.TYPE=''{2}'' THEN ''{3}''"
                     + "    ELSE '''' "
                     + "END) ";

        // Types are matched by enum ordinal, so reordering HypervDiscoveryItem.TYPE changes which
        // stored codes count as host or cluster.
        return MessageFormat.format(sql, HypervDiscoveryItem.TYPE.HOST.ordinal(), getItemTypeDisplay(hvType, HypervDiscoveryItem.TYPE.HOST.name()), HypervDiscoveryItem.TYPE.CLUSTER.ordinal(),
                                    getItemTypeDisplay(hvType, HypervDiscoveryItem.TYPE.CLUSTER.name()));
    }

}
