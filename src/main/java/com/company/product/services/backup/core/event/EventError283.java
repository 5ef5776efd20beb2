/*
 * Raises the error283 alarm for an unclassified repository error, keyed to the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository answered with an unclassified error.
 */
@EventObject(uuid = "295B6E3F2589535E50E04C18DDC3474D",
        id = "error283",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError283 extends AbstractRepositoryEvent {

    // The constructor takes no error detail, so the title and description carry only the
    // repository name.
    public EventError283(BackupRepository br) {
        setL7Title("notification.error283.title", br.getName());
        setL7Description("notification.error283.text", br.getName());
        // lParam ties the event to the repository it reports.
        lParam = br.getId();
    }
}
