/*
 * Raises the error46 alarm that a repository's transporter is unavailable, naming both the
 * repository and the transporter, keyed to the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Alarm: the transporter of the repository is unavailable.
 */
@EventObject(uuid = "357DE245A1BA10A9B77BEBA423A70D7C",
        id = "error46",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError46 extends AbstractRepositoryEvent {

    // The transporter may be missing; its name is then shown as not available.
    public EventError46(BackupRepository br, TransporterHost th) {
        setL7Title("notification.error46.title", br.getName());
        // Only th is null-checked; br is read without a check. With th null, the third argument is
        // Lang.get("common.na"); otherwise it is th.getName().
        setL7Description("notification.error46.text", br.getName(), th == null ? Lang.get("common.na") : th.getName());
        // lParam refers to the repository, never to the transporter.
        lParam = br.getId();
    }
}
