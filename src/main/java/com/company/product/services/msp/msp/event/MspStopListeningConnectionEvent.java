/*
 * Event on the MSP side once listening has stopped. It holds the port and the duration, and both
 * can be read through getters. The title key gets the port, and the description key gets the port
 * and the duration.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the MSP stopped listening for remote tenants, with how long it listened.
 */
@EventObject(id = "msp.listening.stopped", uuid = "2B0355260EF500F7E840DB4E9423A956", isTransient = false, supportsJobs = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MspStopListeningConnectionEvent extends AbstractEvent {

	private final int port;
	// The unit of the duration is whatever the code raising the event passes; nothing here
	// converts it.
	private final long duration;

	public MspStopListeningConnectionEvent(int port, long duration) {
		this.port = port;
		this.duration = duration;
		setL7Title("notification.msp.listening.stopped.title", port);
		setL7Description("notification.msp.listening.stopped.description", port, duration);
	}

	public int getPort() {
		return port;
	}

	public long getDuration() {
		return duration;
	}
}
