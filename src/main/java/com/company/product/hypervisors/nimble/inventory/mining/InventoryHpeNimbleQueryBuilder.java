/*
 * Builds the SQL fragments that the inventory search uses for this storage type: a search query
 * over the discovery items table, and a CASE expression that turns the stored numeric device type
 * into a display label.
 */
package com.company.product.hypervisors.nimble.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

import java.text.MessageFormat;

public class InventoryHpeNimbleQueryBuilder implements InventoryHypervisorQueryBuilder {

	@Override
	public String buildQuery(String searchText) {
		return buildQueryTemplate("hpenimble_DiscoveryItems", CommonConstants.HvType.HPE_NIMBLE, null, searchText);
	}

	@Override
	public String buildItemTypeDisplayFrom(CommonConstants.HvType hvType) {
		// In MessageFormat two single quotes give one literal quote, so ''{0}'' becomes a quoted
		// ordinal and '''' becomes an empty string literal; any other device type displays as
		// empty.
		final String sql = " (CASE "
				+ "  WHEN o.DEVICETYPE=''{0}'' THEN ''{1}''"
				+ "    WHEN o.DEVICETYPE=''{2}'' THEN ''{3}''"
				+ "    ELSE '''' END ) ";
		return MessageFormat.format(
				sql,
				HpeNimbleDiscoveryItem.TYPE.HPE_NIMBLE.ordinal(), getItemTypeDisplay(hvType, HpeNimbleDiscoveryItem.TYPE.HPE_NIMBLE.name()),
				HpeNimbleDiscoveryItem.TYPE.HPE_ALLETRA_5000_6000.ordinal(), getItemTypeDisplay(hvType, HpeNimbleDiscoveryItem.TYPE.HPE_ALLETRA_5000_6000.name()));
	}
}
