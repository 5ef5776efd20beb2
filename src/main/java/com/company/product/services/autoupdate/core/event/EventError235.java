/*
 * Event with fixed title and description message keys for notification error 235. It takes no
 * arguments, so every instance carries the same text, and its annotation sets isTransient to
 * false.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "C1B982ADF3784A75AD512D05A89ABA58", id = "error235", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError235 extends AbstractEvent {

	public EventError235() {
		super();
		setL7Title("notification.error235.title");
		setL7Description("notification.error235.text");
	}

}
