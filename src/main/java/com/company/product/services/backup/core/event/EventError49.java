/*
 * Raises the error49 alarm that a repository share is unreachable from its transporter, naming
 * both, keyed to the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Alarm: the repository's share is unreachable from its transporter.
 */
@EventObject(uuid = "C53D6FABCE6AE8B3E59083AB8B6B6200",
        id = "error49",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError49 extends AbstractRepositoryEvent {

    // The transporter may be missing; its name is then shown as not available.
    public EventError49(BackupRepository br, TransporterHost th) {
        // The title names only the repository.
        setL7Title("notification.error49.title", br.getName());
        // th may be null and then shows as Lang.get("common.na"); br gets no such check and must
        // be non-null.
        setL7Description("notification.error49.text", br.getName(), th == null ? Lang.get("common.na") : th.getName());
        // lParam is the repository id, not the transporter's.
        lParam = br.getId();
    }
}
