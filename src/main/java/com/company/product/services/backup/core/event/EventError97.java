/*
 * Builds the persistent, unique alarm event reporting that a repository is used by another
 * director or tenant; the constructor reads only the repository's name, for the localized title
 * and text, and its id, which it stores in lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the repository is in use by another director or tenant.
 */
@EventObject(uuid = "46DBAC9203568006EA812AAB6377581D",
        id = "error97",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError97 extends AbstractRepositoryEvent {

    public EventError97(BackupRepository br) {
        setL7Title("notification.error97.title", br.getName());
        setL7Description("notification.error97.text", br.getName());
        lParam = br.getId();
    }
}
