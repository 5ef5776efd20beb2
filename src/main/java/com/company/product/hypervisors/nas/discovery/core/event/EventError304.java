/*
 * Builds a persistent alarm for a NAS discovery item whose assigned transporter is inaccessible.
 * The constructor fills the localized title with the item's name and the text with its name and
 * path, and keeps the item's id as the left parameter. The right parameter is the discovery item
 * type uuid, which is the same for every instance.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * "The transporter assigned to the share is inaccessible." alarm for a NAS discovery item; the title and text name the item and its path.
 */
@EventObject(
		uuid = "6133A54DE7504DFC81D694171BE159D5",
		id = "error304",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING
		}
)
public class EventError304 extends AbstractEvent implements ParameterAware {

	// Computed once per class, because it never depends on the item.
	private static final Long R_PARAM = NasConstants.TYPE.NAS_DISCOVERY_ITEM.getTypeUuid();

	private final Long lParam;

	// di must not be null, since it is read at once.
	public EventError304(NasDiscoveryItem di) {
		setL7Title("notification.error304.title", di.getName());
		setL7Description("notification.error304.text", di.getName(), di.getPath());
		// Captured at construction, so later changes to the item do not reach the event.
		lParam = di.getId();
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return R_PARAM;
	}
}
