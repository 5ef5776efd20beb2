/*
 * Checked exception raised when an item's transporter cannot be reached; it keeps that transporter
 * so the alarm can name it.
 */
package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter of the item cannot be reached. The transporter is kept to name it in the alarm.
 */
public class TransporterIsInaccessibleException extends Exception {

	private final TransporterHost transporterHost;

	/**
	 * No message or cause is set; the transporter is the only payload.
	 */
	public TransporterIsInaccessibleException(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}
}
