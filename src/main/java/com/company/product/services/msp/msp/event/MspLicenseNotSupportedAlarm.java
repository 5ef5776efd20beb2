/*
 * Alarm event on the MSP side when the license rules out remote tenants. The constructor sets the
 * title key, and a description key filled with the sales email address passed in; the address is
 * not kept in a field.
 */
package com.company.product.services.msp.msp.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the license does not allow remote tenants to connect to this MSP.
 */
@EventObject(id = "msp.license.not.supported", uuid = "F44EA389860B83464A036E09D486DA20", isTransient = false, supportsJobs = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class MspLicenseNotSupportedAlarm extends AbstractEvent {

	public MspLicenseNotSupportedAlarm(String salesEmail) {
		setL7Title("notification.msp.license.not.supported.title");
		setL7Description("notification.msp.license.not.supported.description", salesEmail);
	}
}
