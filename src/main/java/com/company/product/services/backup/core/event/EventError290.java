/*
 * Raises the error290 alarm that a backup in a repository needs a repair; unlike EventError180 and
 * EventError44, the annotation marks it unique.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: a backup of the repository needs a repair.
 */
@EventObject(uuid = "F7D2DBF8225BB996FBE2130CFE8881B8",
        id = "error290",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError290 extends AbstractRepositoryEvent {

    public EventError290(BackupRepository br, BackupObject bo) {
        // The title names the backup; the description names the backup and then the repository.
        setL7Title("notification.error290.title", bo.getName());
        setL7Description("notification.error290.text", bo.getName(), br.getName());
        // lParam holds the repository id, not the backup's.
        lParam = br.getId();
    }
}
