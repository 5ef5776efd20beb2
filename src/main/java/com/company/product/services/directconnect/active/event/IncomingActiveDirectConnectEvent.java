/*
 * Defines a transient event with fixed title and description keys and no parameters.
 */
package com.company.product.services.directconnect.active.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * isTransient is true here, unlike the other direct connect events, and the class does not
 * implement ParameterAware, so no item ids are attached.
 */
@EventObject(uuid = "4DF670AD60574EA39DB0087AED612DC1", id = "service.incoming.active.dc.event",
		isTransient = true, supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
		})
public class IncomingActiveDirectConnectEvent
		extends AbstractEvent {

	public IncomingActiveDirectConnectEvent(
) {
		setL7Title("service.active.dc.incoming.dc.event.title");
		setL7Description("service.active.dc.incoming.dc.event.text");
	
	}
}
