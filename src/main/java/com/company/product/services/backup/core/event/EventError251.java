/*
 * Raises the error251 repository alarm and picks one of two description texts, depending on
 * whether the repository has an immutable recovery point.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: a repository with a local immutable object lock is missing or corrupted and can be repaired.
 */
@EventObject(uuid = "13888B6FA16D257EDDE4CCFF6A7AE740",
        id = "error251",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError251 extends AbstractRepositoryEvent {

    // With an immutable recovery point the repository can only be repaired, not rebuilt.
    public EventError251(BackupRepository br, boolean hasImmutableSavepoint) {
        setL7Title("notification.error251.title", br.getName());
        // The flag only picks the message key, and the title and argument list are the same either
        // way; for example, true selects notification.error251.text.immutable.
        setL7Description(hasImmutableSavepoint ? "notification.error251.text.immutable" : "notification.error251.text", br.getName());
        // lParam links the event to the repository id.
        lParam = br.getId();
    }
}
