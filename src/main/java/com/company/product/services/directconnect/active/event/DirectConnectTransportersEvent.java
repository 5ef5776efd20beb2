/*
 * Builds one event text from a count, picking a singular or plural noun to go with it.
 */
package com.company.product.services.directconnect.active.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * Reflects the count of waiting direct connect transporters.
 */

@EventObject(uuid = "8A9E9EEF3D922965013D922D09F30006", id = "dc3w",
		isTransient = false, supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
		},
		unique = true, supportsJobs = false)
public class DirectConnectTransportersEvent
		extends AbstractEvent {

	// The plural text is chosen only when no exceeds 1, so no = 3 gives the plural while 1, 0 and
	// negative counts all get the singular. The count and the chosen noun feed both the title and
	// the description.
	public DirectConnectTransportersEvent(
			int no) {
		String what = no > 1? Lang.get("service.active.dc.count.waiting.event.transporters.text"):Lang.get("service.active.dc.count.waiting.event.transporter.text");

		setL7Title("service.active.dc.count.waiting.event.title", no, what);
		setL7Description("service.active.dc.count.waiting.event.text", no, what);
	}
}
