/*
 * Raises the error180 alarm about one backup in a repository; unlike most events here, its
 * annotation does not set unique.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: the verification of a backup can't start.
 */
@EventObject(uuid = "845BC0C30CFC85CA8792E71115C06A04",
        id = "error180",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError180 extends AbstractRepositoryEvent {

    public EventError180(BackupRepository br, BackupObject bo, String alertText) {
        // The title names the backup, not the repository; the description adds the repository name
        // and the reason text that getReason builds from alertText.
        setL7Title("notification.error180.title", bo.getName());
        setL7Description("notification.error180.text", bo.getName(), br.getName(), getReason(alertText));
        // lParam is still the repository id, even though the title is about the backup.
        lParam = br.getId();
    }
}
