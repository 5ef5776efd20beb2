/*
 * Raises the error48 alarm that a repository path does not exist, naming the repository and keyed
 * to its id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository's path doesn't exist.
 */
@EventObject(uuid = "1A52AD7E8D7E2689BEBAB62C37E37C7E",
        id = "error48",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError48 extends AbstractRepositoryEvent {

    // br must be non-null, since its name fills both messages.
    public EventError48(BackupRepository br) {
        setL7Title("notification.error48.title", br.getName());
        setL7Description("notification.error48.text", br.getName());
        // lParam holds the repository id for this event.
        lParam = br.getId();
    }
}
