/*
 * Alarm raised when rejecting an active direct connect transporter fails.
 * RejectActiveDirectConnectOperation creates it with the error description as e.
 */
package com.company.product.services.directconnect.active.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "8A9E9EEF3D922965013D922BBB6F0001", id = "service.active.dc.reject.failed.event",
		isTransient = false, supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
		})
public class ActiveDirectConnectRejectFailedAlarm
		extends AbstractEvent
		implements ParameterAware {

	// Id of the host for which the rejection failed.
	private Long lParam;
	// Same transporter type uuid for all instances, returned as rParam.
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();

	// The title and description keys are fixed, and the description gets the host name and
	// getReason(e), so th must not be null.
	public ActiveDirectConnectRejectFailedAlarm(
			TransporterHost th, String e) {

		setL7Title("service.active.dc.reject.failed.event.title");
		setL7Description("service.active.dc.reject.failed.event.text", th.getName(), getReason(e));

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
