/*
 * Raises the error39 warning that a repository's free space fell below a percentage, keyed to the
 * repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: the repository's free space is below the set percentage.
 */
@EventObject(uuid = "CBC7985D6C44F2FC78F238E544ACC831",
        id = "error39",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError39 extends AbstractRepositoryEvent {

    public EventError39(BackupRepository br, Integer minFreeSpacePercent) {
        setL7Title("notification.error39.title", br.getName());
        // The percentage is passed as the raw Integer, not formatted the way EventError22 formats
        // its byte threshold; for 10, the text gets 10.
        setL7Description("notification.error39.text", br.getName(), minFreeSpacePercent);
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
