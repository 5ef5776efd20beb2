/*
 * Builds the persistent, unique event that reports a repository as detached, with only the
 * repository's name filling the localized title and text.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: the repository was detached.
 */
@EventObject(uuid = "5C0979590F488EC51DEAB1D78FEEA898",
        id = "error83",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError83 extends AbstractRepositoryEvent {

    public EventError83(BackupRepository br) {
        setL7Title("notification.error83.title", br.getName());
        setL7Description("notification.error83.text", br.getName());
        // The repository id goes into the inherited lParam field, as in every repository event of
        // this package.
        lParam = br.getId();
    }
}
