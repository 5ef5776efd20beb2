/*
 * Alarm event on a standalone installation whose MSP connection was closed because the MSP
 * certificate changed. The MSP host only fills the title and description keys and is not stored.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised on a standalone installation when its connection to the MSP was closed because the MSP certificate changed.
 */
@EventObject(id = "msp.certificate.changed", uuid = "E03AB93B98401E691E9420A6457C735A", isTransient = false, supportsJobs = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MSPChangeCertificateDisconnectEvent extends AbstractEvent {

	public MSPChangeCertificateDisconnectEvent(String mspHost) {
		setL7Title("notification.msp.certificate.changed.title", mspHost);
		setL7Description("notification.msp.certificate.changed.description", mspHost);
	}
}
