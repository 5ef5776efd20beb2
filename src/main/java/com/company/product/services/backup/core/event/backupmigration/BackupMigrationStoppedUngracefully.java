/*
 * Builds the persistent event for a migration left running when the director stopped; unlike the
 * other events here it supports only the ERROR and WARNING severities, keeps the migration's uuid
 * for readers through a Lombok getter, and stores the repository id in lParam.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;

/**
 * A migration was left running when the director stopped, and is marked failed at the next start.
 */
@Getter
@EventObject(uuid = "3E28B72FE6C8EDDB095AF642DE0DB102",
        id = "br.migrate.stopped.ungracefully",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationStoppedUngracefully extends AbstractRepositoryEvent {

    private final String uuid;

    // The object is absent when the migration had no backup object.
    public BackupMigrationStoppedUngracefully(String uuid, BackupRepository br, BackupObject bo) {
        this.uuid = uuid;
        // With no backup object the repository name takes its place, so the text then carries the
        // repository name in both its first and second placeholders.
        setL7Title("event.federated.br.migrate.stopped.ungracefully.title", bo == null ? br.getName() : bo.getName());
        setL7Description("event.federated.br.migrate.stopped.ungracefully.text", bo == null ? br.getName() : bo.getName(), br.getName());
        lParam = br.getId();
    }
}
