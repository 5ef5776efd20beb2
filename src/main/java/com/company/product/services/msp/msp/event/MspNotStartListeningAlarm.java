/*
 * Alarm event on the MSP side when listening for remote tenants failed. The port is an argument of
 * both the title and the description key, but it is not stored, so no getter returns it.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the MSP could not listen for remote tenants on its port.
 */
@EventObject(id = "msp.not.listening", uuid = "A2398A656B1F257963B9B7AF9C092D9B", isTransient = false, supportsJobs = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MspNotStartListeningAlarm extends AbstractEvent {

	public MspNotStartListeningAlarm(int port) {
		setL7Title("notification.msp.not.listening.title", port);
		setL7Description("notification.msp.not.listening.description", port);
	}
}
