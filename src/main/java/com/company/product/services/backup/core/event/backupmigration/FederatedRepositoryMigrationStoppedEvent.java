/*
 * Records that a backup repository migration was stopped, naming the repository and the elapsed
 * time formatted by prettySeconds, and keeps the caller's uuid. Unlike the failed and finished
 * events it does not override getLParam or getRParam, so both come from AbstractRepositoryEvent.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;
import lombok.Setter;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC003",
        id = "br.migrate.stopped",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
        )
public class FederatedRepositoryMigrationStoppedEvent extends AbstractRepositoryEvent {

    @Getter @Setter
    private String uuid;

    public FederatedRepositoryMigrationStoppedEvent(BackupRepository br, String uuid, int secondsSpent) {
        setL7Title("event.federated.br.migrate.stopped.title");
        setL7Description("event.federated.br.migrate.stopped.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
        // lParam is the inherited field, set to the repository id; br must be non-null because it
        // is dereferenced above.
        this.lParam = br.getId();
        this.uuid = uuid;
    }
}
