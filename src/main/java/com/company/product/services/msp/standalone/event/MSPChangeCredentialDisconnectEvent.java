/*
 * Alarm event on a standalone installation whose MSP connection was closed because the MSP
 * credentials changed. The MSP host only fills the title and description keys and is not stored.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised on a standalone installation when its connection to the MSP was closed because the MSP credentials changed.
 */
@EventObject(id = "msp.credential.changed", uuid = "407B3814083F75F579375EB913835C95", isTransient = false, supportsJobs = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MSPChangeCredentialDisconnectEvent extends AbstractEvent {

	public MSPChangeCredentialDisconnectEvent(String mspHost) {
		setL7Title("notification.msp.credential.changed.title", mspHost);
		setL7Description("notification.msp.credential.changed.description", mspHost);
	}
}
