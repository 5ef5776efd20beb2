/*
 * Raises the error44 alarm for a backup whose repository the user detached; the annotation does
 * not set unique.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Alarm: a backup can't be removed because the user detached its repository.
 */
@EventObject(uuid = "EE36FFB9D2485A528ECF83249F9B8464",
        id = "error44",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError44 extends AbstractRepositoryEvent {

    public EventError44(BackupRepository br, BackupObject bo) {
        // The backup name heads the title; the description gives the backup name, then the
        // repository name.
        setL7Title("notification.error44.title", bo.getName());
        setL7Description("notification.error44.text", bo.getName(), br.getName());
        // lParam is the repository id, not the backup's.
        lParam = br.getId();
    }
}
