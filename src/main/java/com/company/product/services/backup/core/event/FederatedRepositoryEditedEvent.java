/*
 * Builds an event announcing an edited federated repository, with its name and the acting user in
 * the description. The constructor writes the id both to its own field for getId and to the
 * inherited lParam for getLParam, so the two getters agree.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E897102",
		id = "fbr.edited",
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
				PlatformEventConstants.SEVERITY.ERROR })
public class FederatedRepositoryEditedEvent extends AbstractRepositoryEvent {
	private Long id;

	public FederatedRepositoryEditedEvent(Long id, String name, String actionBy) {
		this.id = id;
		setL7Title("event.fbr.edited.title");
		setL7Description("event.fbr.edited.text", name, actionBy);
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
