/*
 * Event raised when a backup repair starts. The title takes no arguments, only the description
 * names the backup, and lParam carries the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The repair of a backup started.
 */
@EventObject(uuid = "CBC106A2B7FA18420F78058642BB1387",
        id = "bo.repair.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupObjectRepairStartedEvent extends AbstractRepositoryEvent {

    public BackupObjectRepairStartedEvent(BackupRepository br, BackupObject bo) {
        setL7Title("event.bo.repair.started.title");
        // Only the backup name goes into the text; the repository appears only as the id in
        // lParam.
        setL7Description("event.bo.repair.started.text", bo.getName());
        lParam = br.getId();
    }
}
