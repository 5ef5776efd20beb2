/*
 * Event raised when a repository refresh starts. The title has no arguments, the description names
 * the repository, and lParam carries the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The refresh of a repository started.
 */
@EventObject(uuid = "66761C334974666E36CC3A58E9093393",
        id = "br.update.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryUpdateStartedEvent extends AbstractRepositoryEvent {

    public BackupRepositoryUpdateStartedEvent(BackupRepository br) {
        setL7Title("event.br.update.started.title");
        setL7Description("event.br.update.started.text", br.getName());
        lParam = br.getId();
    }
}
