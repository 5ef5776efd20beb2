/*
 * Raises the error42 alarm that a repository could not be detached or reached, with the failure
 * described through getReason.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.Utils;

/**
 * Alarm: the repository couldn't be detached or reached.
 */
@EventObject(uuid = "165DA06A112E2A04248410265984B744",
        id = "error42",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError42 extends AbstractRepositoryEvent {

    public EventError42(BackupRepository br, Throwable exception) {
        setL7Title("notification.error42.title", br.getName());
        // Only exception may be null, and getReason then gets null instead of
        // Utils.getDescription(exception); br is dereferenced without a check.
        setL7Description("notification.error42.text", br.getName(), getReason(exception == null ? null : Utils.getDescription(exception)));
        // lParam ties the event to the repository.
        lParam = br.getId();
    }
}
