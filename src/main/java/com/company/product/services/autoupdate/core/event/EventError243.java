/*
 * Event with fixed title and description message keys for notification error 243. It takes no
 * arguments, so every instance carries the same text, and its annotation sets isTransient to
 * false.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "A3BE83273B8A4E3DA79ED654A5DF1E3C", id = "error243", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError243 extends AbstractEvent {

	public EventError243() {
		super();
		setL7Title("notification.error243.title");
		setL7Description("notification.error243.text");
	}

}
