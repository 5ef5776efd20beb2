/*
 * Builds an event announcing a newly created federated repository, with its name and the acting
 * user in the description. The id is kept in its own field, read through getId, and in the
 * inherited lParam that getLParam returns, so both getters yield the same value.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E897101",
		id = "fbr.created",
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
				PlatformEventConstants.SEVERITY.ERROR })
public class FederatedRepositoryCreatedEvent extends AbstractRepositoryEvent {
	private Long id;

	public FederatedRepositoryCreatedEvent(Long id, String name, String actionBy) {
		this.id = id;
		setL7Title("event.fbr.created.title");
		setL7Description("event.fbr.created.text", name, actionBy);
		lParam = id;
	}

	public Long getId() {
		return id;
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
