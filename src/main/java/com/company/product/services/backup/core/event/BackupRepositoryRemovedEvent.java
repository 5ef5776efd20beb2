/*
 * Builds a persistent event reporting a backup repository's removal, holding its id and uuid
 * behind Lombok getters. The constructor stores both, then sets a title key and a description key
 * filled with resolved text fragments.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

import lombok.Getter;

@EventObject(
        uuid = "2C9050823D0C9C3E013D0C9C3E870000",
        id = "br.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryRemovedEvent extends AbstractEvent {

	@Getter
	private Long backupRepositoryId;
	@Getter
	private String backupRepositoryUuid;

	public BackupRepositoryRemovedEvent(Long id, String uuid, String name, boolean destroyRequested, boolean wasDestroyed,
			boolean detachRequested, boolean wasDetached) {
		this.backupRepositoryId = id;
		this.backupRepositoryUuid = uuid;
		setL7Title("event.br.removed.title");
		// Second argument: text.1 if destroy was requested and done, text.3 if requested but not
		// done, text.2 if not requested; third: text.4 or text.5 by wasDetached when detach was
		// requested, else an empty string.
		setL7Description("event.br.removed.text", name,
				destroyRequested ? Lang.get(wasDestroyed ? "event.br.removed.text.1" : "event.br.removed.text.3") : Lang.get(
						"event.br.removed.text.2"),
				detachRequested ? Lang.get(wasDetached ? "event.br.removed.text.4" : "event.br.removed.text.5") : "");
	}

}
