/*
 * Raises the error77 warning about recovery points of a backup that left the database but stayed
 * in the repository; unique is not set.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Warning: recovery points were removed from the database, but not from the repository.
 */
@EventObject(uuid = "BC1D38ABDE679463B88925B79C6F2DCB",
        id = "error77",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError77 extends AbstractRepositoryEvent {

    public EventError77(BackupRepository br, BackupObject bo) {
        // Only the backup name appears in the title; the description adds the repository name
        // after it.
        setL7Title("notification.error77.title", bo.getName());
        setL7Description("notification.error77.text", bo.getName(), br.getName());
        // lParam links the event to the repository.
        lParam = br.getId();
    }
}
