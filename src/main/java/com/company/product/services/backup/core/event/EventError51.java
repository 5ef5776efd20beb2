/*
 * Raises the error51 alarm that the transporter lacks permission on a repository path, naming
 * both, keyed to the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Alarm: the transporter has no permission on the repository's path.
 */
@EventObject(uuid = "FE032BB0938DA2E39409936C2E4C45C6",
        id = "error51",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError51 extends AbstractRepositoryEvent {

    // The transporter may be missing; its name is then shown as not available.
    public EventError51(BackupRepository br, TransporterHost th) {
        // The title carries only the repository name.
        setL7Title("notification.error51.title", br.getName());
        // The transporter name is the third argument, and a null th is shown as
        // Lang.get("common.na"); br is read without a check.
        setL7Description("notification.error51.text", br.getName(), th == null ? Lang.get("common.na") : th.getName());
        // lParam is the repository id; the transporter id is not recorded.
        lParam = br.getId();
    }
}
