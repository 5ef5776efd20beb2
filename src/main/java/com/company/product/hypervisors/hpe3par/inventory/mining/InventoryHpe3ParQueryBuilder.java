/*
 * Builds the SQL that turns an HPE 3PAR-family item's numeric device type into a display label.
 * buildQuery hands the shared template the discovery-item table and the HPE3PAR hypervisor type,
 * and buildItemTypeDisplayFrom supplies the CASE expression that maps each enum ordinal to its
 * localized name.
 */
package com.company.product.hypervisors.hpe3par.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryHpe3ParQueryBuilder implements InventoryHypervisorQueryBuilder {

	@Override
	public String buildQuery(String searchText) {
		return buildQueryTemplate("hpe3par_DiscoveryItems", CommonConstants.HvType.HPE3PAR, null, searchText);
	}

	@Override
	public String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
        // In MessageFormat a doubled single quote yields one literal quote, so each ''{0}''
        // becomes a quoted SQL literal and '''' becomes an empty SQL string for unknown types.
        String sql = 
                "(CASE " +
                "  WHEN o.DEVICETYPE=''{0}'' THEN ''{1}''  " +
                "  WHEN o.DEVICETYPE=''{2}'' THEN ''{3}''  " +
                "  WHEN o.DEVICETYPE=''{4}'' THEN ''{5}''  " +
                "  ELSE '''' END) ";

        // Device types are compared by enum ordinal, so reordering the TYPE constants would change
        // the stored values this CASE matches.
        return MessageFormat.format(sql, 
        		Hpe3ParDiscoveryItem.TYPE.HPE3PAR.ordinal(),
        		getItemTypeDisplay(hvType, Hpe3ParDiscoveryItem.TYPE.HPE3PAR.name()),
        		Hpe3ParDiscoveryItem.TYPE.HPE_PRIMERA.ordinal(),
        		getItemTypeDisplay(hvType, Hpe3ParDiscoveryItem.TYPE.HPE_PRIMERA.name()),
        		Hpe3ParDiscoveryItem.TYPE.HPE_ALLETRA_9000.ordinal(),
        		getItemTypeDisplay(hvType, Hpe3ParDiscoveryItem.TYPE.HPE_ALLETRA_9000.name())
        	);
	}

}
