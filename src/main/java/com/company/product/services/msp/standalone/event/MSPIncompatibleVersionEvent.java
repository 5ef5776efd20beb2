/*
 * Persistent notification, titled and described with the MSP host alone, that the MSP version is
 * incompatible; it allows info, error and warning severities.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "mt919", uuid = "B5C2361596464571AB7E5898BD25D6AF", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MSPIncompatibleVersionEvent extends AbstractEvent {
	public MSPIncompatibleVersionEvent(String mspHost) {
		setL7Title("notification.mt919.title", mspHost);
		setL7Description("notification.mt919.description", mspHost);
	}
}
