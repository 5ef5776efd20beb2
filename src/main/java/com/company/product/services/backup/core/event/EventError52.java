/*
 * Raises the error52 alarm that a repository is corrupted, naming it and keyed to its id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository is corrupted.
 */
@EventObject(uuid = "E03977E694BBDDF8F53DBC3AFEDF5D40",
        id = "error52",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError52 extends AbstractRepositoryEvent {

    public EventError52(BackupRepository br) {
        // br must be non-null, since its name is the only message argument.
        setL7Title("notification.error52.title", br.getName());
        setL7Description("notification.error52.text", br.getName());
        // lParam holds the repository id.
        lParam = br.getId();
    }
}
