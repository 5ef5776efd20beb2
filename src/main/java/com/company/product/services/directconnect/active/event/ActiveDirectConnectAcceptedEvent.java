/*
 * Event recorded when an active direct connect transporter is accepted. It carries the host's name
 * in its text, and the host's id plus the transporter type uuid as its parameters.
 */
package com.company.product.services.directconnect.active.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D922D09F30007", id = "service.active.dc.accepted.event",
		isTransient = false, supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
		})
public class ActiveDirectConnectAcceptedEvent
		extends AbstractEvent
		implements ParameterAware {

	// Host id captured at construction and later read through getLParam.
	private Long lParam;
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// Unlike the failure alarm there is no reason argument, so the description takes only the host
	// name. A null th throws after the title is set but before lParam is.
	public ActiveDirectConnectAcceptedEvent(
			TransporterHost th) {

		setL7Title("service.active.dc.accepted.event.title");
		setL7Description("service.active.dc.accepted.event.text", th.getName());

		this.lParam = th.getId();

	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
