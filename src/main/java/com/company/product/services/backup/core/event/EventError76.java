/*
 * Raises the error76 warning for a backup dropped from the database but left in its repository;
 * the annotation does not set unique.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: a backup was removed from the database, but not from its repository.
 */
@EventObject(uuid = "BB8A7BDF09BC8EA0547B55AC890B4F6B",
        id = "error76",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError76 extends AbstractRepositoryEvent {

    public EventError76(BackupRepository br, BackupObject bo) {
        // The title names the backup; the description gives the backup name, then the repository
        // name.
        setL7Title("notification.error76.title", bo.getName());
        setL7Description("notification.error76.text", bo.getName(), br.getName());
        // lParam is the repository id, not the backup's.
        lParam = br.getId();
    }
}
