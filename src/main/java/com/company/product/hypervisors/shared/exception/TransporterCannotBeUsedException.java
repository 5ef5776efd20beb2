/*
 * Checked exception raised when the transporter on a host cannot serve an item; it keeps that
 * transporter so the alarm can name it.
 */
package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter found on the host cannot be used for this item. The transporter is kept to name it in the alarm.
 */
public class TransporterCannotBeUsedException extends Exception {

	private final TransporterHost transporterHost;

	/**
	 * No message or cause is set; the transporter is the only payload.
	 */
	public TransporterCannotBeUsedException(TransporterHost transporterHost) {
		this.transporterHost = transporterHost;
	}

	public TransporterHost getTransporterHost() {
		return transporterHost;
	}
}
