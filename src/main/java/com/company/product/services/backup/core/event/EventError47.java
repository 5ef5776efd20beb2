/*
 * Raises the error47 alarm that a repository does not exist at its location, naming it and keyed
 * to its id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository doesn't exist at its location.
 */
@EventObject(uuid = "E75457F5296D109E0635F3440186E97F",
        id = "error47",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError47 extends AbstractRepositoryEvent {

    public EventError47(BackupRepository br) {
        // Both messages take the repository name as their single argument.
        setL7Title("notification.error47.title", br.getName());
        setL7Description("notification.error47.text", br.getName());
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
