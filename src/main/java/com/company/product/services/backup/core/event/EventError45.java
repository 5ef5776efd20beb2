/*
 * Raises the error45 alarm for a backup whose repository the product detached, naming the detach
 * reason and keyed to the repository id; unique is not set.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;

/**
 * Alarm: a backup can't be removed because its repository was detached by the product.
 */
@EventObject(uuid = "CC928F3BB75DF37A8602AE62180EAEF3",
        id = "error45",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError45 extends AbstractRepositoryEvent {

    // The reason the repository was detached is named in the description.
    public EventError45(BackupRepository br, BackupObject bo, StateInfo.DETACH_REASON reason) {
        // The title names the backup, not the repository.
        setL7Title("notification.error45.title", bo.getName());
        setL7Description("notification.error45.text", bo.getName(), br.getName(),
                reason == null ? Lang.get("common.na") : getDescription(reason));
        // lParam holds the repository id.
        lParam = br.getId();
    }
}
