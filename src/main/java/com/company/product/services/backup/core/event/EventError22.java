/*
 * Raises the error22 warning that a repository's free space fell below a byte threshold, keyed to
 * the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

/**
 * Warning: the repository's free space is below the set number of bytes.
 */
@EventObject(uuid = "B2769FDDA4E28522DAE0DDF17041B427",
        id = "error22",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError22 extends AbstractRepositoryEvent {

    public EventError22(BackupRepository br, Long minFreeSpaceByte) {
        setL7Title("notification.error22.title", br.getName());
        // minFreeSpaceByte goes through prettyBytes rather than as a raw count, so the message
        // reads as a size; the repository name comes first.
        setL7Description("notification.error22.text", br.getName(), RenderingUtils.prettyBytes(minFreeSpaceByte));
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
