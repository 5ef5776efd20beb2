/*
 * Builds the persistent event announcing that the onboard repository was created; besides the
 * localized title and text it keeps the repository object itself, readable through the getter
 * Lombok generates, and stores its id in lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;

/**
 * The onboard repository was created. The listeners read the repository.
 */
@Getter
@EventObject(uuid = "5527D3570872206E52030C7E2D636BC7",
        id = "br.onboard.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OnboardBackupRepositoryCreatedEvent extends AbstractRepositoryEvent {

    // Holds the exact instance passed to the constructor, with no reattach, so listeners reading
    // it get that same object.
    private final BackupRepository backupRepository;

    public OnboardBackupRepositoryCreatedEvent(BackupRepository br) {
        this.backupRepository = br;
        setL7Title("event.br.onboard.created.title");
        setL7Description("event.br.onboard.created.text", br.getName());
        lParam = br.getId();
    }
}
