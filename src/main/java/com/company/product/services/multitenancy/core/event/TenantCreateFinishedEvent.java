/*
 * Event for the "tenant.created" id. The constructor sets localized title and description keys,
 * with the tenant name as the description argument. It keeps the tenant reference, which getTenant
 * returns.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(
		uuid = "8A9E9EF43ED6B9D0013ED6EB60EE0002",
		id = "tenant.created",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING
		}
)
public class TenantCreateFinishedEvent extends AbstractEvent {

	private final Tenant tenant;

	// A null tenant throws NullPointerException at getName, before the field is assigned.
	public TenantCreateFinishedEvent(Tenant tenant) {
		setL7Title("event.mt.created.title");
		setL7Description("event.mt.created.text", tenant.getName());
		this.tenant = tenant;
	}

	public Tenant getTenant() {
		return tenant;
	}
}
