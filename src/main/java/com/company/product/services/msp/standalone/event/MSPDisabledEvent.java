/*
 * Alarm event on a standalone installation that its MSP disabled. The MSP host only fills the
 * title and description keys and is not stored.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised on a standalone installation when the MSP it was connected to disabled it.
 */
@EventObject(id = "msp.disabled", uuid = "AB32D198C366208A399529C4B137DCF6", isTransient = false, supportsJobs = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MSPDisabledEvent extends AbstractEvent {

	public MSPDisabledEvent(String mspHost) {
		setL7Title("notification.msp.disabled.title", mspHost);
		setL7Description("notification.msp.disabled.description", mspHost);
	}
}
