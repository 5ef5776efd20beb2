/*
 * Alarm event on a standalone installation whose license does not allow an MSP connection. The
 * sales email address fills only the description key; the title key takes no argument.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised on a standalone installation whose license does not allow it to connect to an MSP.
 */
@EventObject(id = "msp.st.license.not.supported", uuid = "5101D80770C33E92EC065A1617ACA2F4", isTransient = false, supportsJobs = false, unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class STLicenseNotSupportedAlarm extends AbstractEvent {

	public STLicenseNotSupportedAlarm(String salesEmail) {
		setL7Title("notification.msp.st.license.not.supported.title");
		setL7Description("notification.msp.st.license.not.supported.description", salesEmail);
	}
}
