/*
 * Raises the error266 alarm after a repository's state was reset, with a title and description
 * that name the repository, keyed to its id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository's state was reset after it was left in a pending state.
 */
@EventObject(uuid = "6B78F37043581E53BE20D744F73E88FF",
        id = "error266",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError266 extends AbstractRepositoryEvent {

    // br must not be null, because its name fills both messages and its id becomes lParam.
    public EventError266(BackupRepository br) {
        setL7Title("notification.error266.title", br.getName());
        setL7Description("notification.error266.text", br.getName());
        lParam = br.getId();
    }
}
