/*
 * Persistent notification that the connection to an MSP host ended, titled with the host and
 * allowing info, error or warning severity.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(id = "mt910", uuid = "03650942081B42879B11D4B8AA02C2DA", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MSPDisconnectedEvent extends AbstractEvent {
	public MSPDisconnectedEvent(String mspHost, String reason) {
		setL7Title("notification.mt910.title", mspHost);
		// A null or empty reason selects the host-only description key, so the text never shows a
		// blank reason.
		if (reason != null && !reason.isEmpty()) {
			setL7Description("notification.mt910.description", mspHost, reason);
		} else {
			setL7Description("notification.mt910.description1", mspHost);
		}
	}
}
