/*
 * Builds a persistent, dismissible, unique error404 notification: the title shows the timestamp,
 * the description the timestamp, name and initiator. The id and spId passed in are returned
 * unchanged as the left and right parameters through ParameterAware.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "7741625B79C647F39B5ECEF388D63E65",
		id = "error404",
		isTransient = false,
		dismissible = true,
		unique = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class EventError404 extends AbstractEvent implements ParameterAware
{
	private Long lParam;
	private Long rParam;

	public EventError404(Long id, Long spId, String name, String timestamp, String initiatedBy)
	{
		setL7Title("notification.error404.title", timestamp);
		setL7Description("notification.error404.text", timestamp, name, initiatedBy);
		// Kept exactly as passed; the constructor neither checks nor converts them, so nulls are
		// returned as nulls.
		lParam = id;
		rParam = spId;
	}

	public Long getLParam()
	{
		return lParam;
	}

	public Long getRParam()
	{
		return rParam;
	}
}
