/*
 * Checked exception raised when a transporter has no pre-shared key; it keeps that transporter so
 * the alarm can name it.
 */
package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter has no pre-shared key, so it cannot be reached securely. The transporter is kept to name it in the alarm.
 */
public class TransporterHasNoPreSharedKeyException extends Exception {

	private final TransporterHost transporterHost;

	/**
	 * No message or cause is set; the transporter is the only payload.
	 */
	public TransporterHasNoPreSharedKeyException(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}
}
