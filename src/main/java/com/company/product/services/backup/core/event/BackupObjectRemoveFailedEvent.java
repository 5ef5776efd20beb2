/*
 * Event raised when a backup could not be removed. The constructor fills the title and description
 * keys with the backup name, the repository name and the text from getReason. It stores the
 * repository id in lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The removal of a backup failed.
 */
@EventObject(uuid = "08427B7E38E4A048C601DE8BB78258C8",
        id = "bo.remove.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRemoveFailedEvent extends AbstractRepositoryEvent {

    public BackupObjectRemoveFailedEvent(BackupObject bo, BackupRepository br, String reason) {
        setL7Title("event.bo.remove.failed.title", bo.getName());
        setL7Description("event.bo.remove.failed.text", bo.getName(), br.getName(), getReason(reason));
        // lParam holds the repository id, not the backup id, as in the other repository events
        // here.
        lParam = br.getId();
    }
}
