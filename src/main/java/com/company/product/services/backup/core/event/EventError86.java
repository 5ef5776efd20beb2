/*
 * Builds the persistent alarm event raised when a backup couldn't be removed; the title names only
 * the backup object, while the text names the object first and then its repository.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: a backup couldn't be removed.
 */
@EventObject(uuid = "E4D15C37281D15909B1249AB75A4E168",
        id = "error86",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError86 extends AbstractRepositoryEvent {

    public EventError86(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error86.title", bo.getName());
        setL7Description("notification.error86.text", bo.getName(), br.getName());
        // lParam holds the repository's id, not the backup object's, so the event is keyed to the
        // repository.
        lParam = br.getId();
    }
}
