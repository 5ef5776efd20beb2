/*
 * Builds an event announcing a removed federated repository, with its name and the acting user in
 * the description. It extends AbstractEvent rather than the repository event base and exposes the
 * id only through getId.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E897103",
		id = "fbr.removed",
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
				PlatformEventConstants.SEVERITY.ERROR })
public class FederatedRepositoryRemovedEvent extends AbstractEvent {
	private Long id;

	public FederatedRepositoryRemovedEvent(Long id, String name, String actionBy) {
		this.id = id;
		setL7Title("event.fbr.removed.title");
		setL7Description("event.fbr.removed.text", name, actionBy);
	}

	public Long getId() {
		return id;
	}
}
