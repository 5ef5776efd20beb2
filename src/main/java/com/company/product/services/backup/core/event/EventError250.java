/*
 * Raises the error250 repository alarm with a title and description that take only the repository
 * name, keyed to the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: a repository with an immutable object lock that isn't local is missing or corrupted;
 * it can't be removed or repaired from here.
 */
@EventObject(uuid = "15D20546A910CD33FDC7B0F4338877FE",
        id = "error250",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError250 extends AbstractRepositoryEvent {

    // br is dereferenced for its name and id, so it must not be null.
    public EventError250(BackupRepository br) {
        setL7Title("notification.error250.title", br.getName());
        setL7Description("notification.error250.text", br.getName());
        // lParam holds the repository id, the only link from the event to its repository.
        lParam = br.getId();
    }
}
