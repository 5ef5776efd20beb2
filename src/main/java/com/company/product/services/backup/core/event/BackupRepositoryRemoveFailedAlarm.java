/*
 * Alarm raised when a repository cannot be removed. Its title names the repository, and its
 * description adds the reason through getReason.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The removal of a repository failed.
 */
@EventObject(uuid = "42D6FA9E711816EEB91CE966ED2DA35E",
        id = "br.remove.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryRemoveFailedAlarm extends AbstractRepositoryEvent {

    // Unlike the plain events above, the annotation marks this alarm unique = true. lParam holds
    // the repository id.
    public BackupRepositoryRemoveFailedAlarm(BackupRepository br, String reason) {
        setL7Title("event.br.remove.failed.title", br.getName());
        setL7Description("event.br.remove.failed.text", br.getName(), getReason(reason));
        lParam = br.getId();
    }
}
