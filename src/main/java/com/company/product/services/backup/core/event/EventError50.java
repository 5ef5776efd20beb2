/*
 * Raises the error50 alarm about wrong share credentials, with messages that name only the
 * repository, keyed to its id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the credentials of the repository's share are incorrect.
 */
@EventObject(uuid = "15EB181C5FA79976B0854DC7A67B0E46",
        id = "error50",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError50 extends AbstractRepositoryEvent {

    public EventError50(BackupRepository br) {
        setL7Title("notification.error50.title", br.getName());
        // No credential detail is passed, so the repository name is the sole argument.
        setL7Description("notification.error50.text", br.getName());
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
