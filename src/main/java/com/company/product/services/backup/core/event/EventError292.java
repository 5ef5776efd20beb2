/*
 * Raises the error292 alarm that a repository's storage connection is unavailable, with messages
 * that name the repository, keyed to its id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the HPE StoreOnce (Catalyst) connection is unavailable.
 */
@EventObject(uuid = "D66C845FF0FBDE76101807DBABF008DA",
        id = "error292",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError292 extends AbstractRepositoryEvent {

    // br must be non-null, since its name and id are read right away.
    public EventError292(BackupRepository br) {
        setL7Title("notification.error292.title", br.getName());
        setL7Description("notification.error292.text", br.getName());
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
