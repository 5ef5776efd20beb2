/*
 * Event for an updated tenant whose description includes the tenant name and the time the update
 * took. Unlike the other tenant events here, it keeps only the tenant id (as the left parameter),
 * with the shared tenant resource type id as the right parameter. It offers no tenant id or name
 * getters.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.RenderingUtils;

@EventObject(
		uuid = "8A9E9EF43ED6B9D0013ED6EB60EE0001",
		id = "mt.updated",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING
		}
)
public class TenantUpdatedEvent extends AbstractEvent implements ParameterAware {

	private Long lParam;
	private static Long rParam = ResourceConstants.TYPE.TENANT.getTypeUuid();

	public TenantUpdatedEvent(Tenant tenant, int secondsSpent) {
		setL7Title("event.mt.updated.title");
		// RenderingUtils.prettySeconds turns secondsSpent into display text before it becomes the
		// second description argument.
		setL7Description("event.mt.updated.text", tenant.getName(), RenderingUtils.prettySeconds(secondsSpent));

		// Assigned after the text calls; a null tenant has already failed at getName above.
		this.lParam = tenant.getId();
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
