/*
 * Raises the error293 alarm that the repository's store does not exist, naming the repository and
 * keyed to its id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the HPE Catalyst store doesn't exist.
 */
@EventObject(uuid = "6F5525F87D236CC2A18A51B4232EC710",
        id = "error293",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError293 extends AbstractRepositoryEvent {

    public EventError293(BackupRepository br) {
        // The repository name is the only argument for both the title and the description.
        setL7Title("notification.error293.title", br.getName());
        setL7Description("notification.error293.text", br.getName());
        // lParam holds the repository id for this event.
        lParam = br.getId();
    }
}
