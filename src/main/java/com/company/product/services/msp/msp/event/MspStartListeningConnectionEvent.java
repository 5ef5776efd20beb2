/*
 * Event on the MSP side once listening has started. The port is both kept for getPort and passed
 * to the title and description keys. Unlike the failure alarm, this event is not marked unique.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the MSP listens for remote tenants on its port.
 */
@EventObject(id = "msp.listening.started", uuid = "2156D90AA98A0A3DB30BCB06ED993063", isTransient = false, supportsJobs = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MspStartListeningConnectionEvent extends AbstractEvent {

	private final int port;

	public MspStartListeningConnectionEvent(int port) {
		this.port = port;
		setL7Title("notification.msp.listening.started.title", port);
		setL7Description("notification.msp.listening.started.description", port);
	}

	public int getPort() {
		return port;
	}
}
