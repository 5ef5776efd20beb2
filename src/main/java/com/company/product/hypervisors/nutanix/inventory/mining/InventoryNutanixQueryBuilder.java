package com.company.product.hypervisors.nutanix.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryNutanixQueryBuilder
        implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(String oddsFilter) {

        return buildQueryTemplate(
                "nutanix_DiscoveryItems",
                CommonConstants.HvType.NUTANIX, null, oddsFilter);
    }

    /**
     * TYPE is compared with the enum ordinal, so reordering HOST or CLUSTER in the enum changes
     * which rows match.
     */
    @Override
    public String buildItemTypeDisplayFrom(CommonConstants.HvType rt) {

        // MessageFormat turns each doubled quote into one, so ''{0}'' yields a quoted SQL literal
        // and '''' an empty one.
        String select = " (CASE "
                + "  WHEN o.TYPE=''{0}'' THEN ''{1}''"
                + "    WHEN o.TYPE=''{2}'' THEN ''{3}''"
                + "    ELSE '''' END) ";

        return MessageFormat.format(select,
                NutanixDiscoveryItem.TYPE.HOST.ordinal(),
                getItemTypeDisplay(rt,
                        NutanixDiscoveryItem.TYPE.HOST.name()),
                NutanixDiscoveryItem.TYPE.CLUSTER.ordinal(),
                getItemTypeDisplay(rt,
                        NutanixDiscoveryItem.TYPE.CLUSTER.name()));
    }

}
