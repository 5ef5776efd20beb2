/*
 * Records that a migration of a backup repository failed, naming the repository and the time
 * spent, and carries a uuid passed in by the caller. lParam and rParam come from
 * AbstractRepositoryEvent; the constructor writes lParam with the repository id, and the getters
 * here return the inherited fields.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * unique is true here, unlike the bm error events, and INFO is among the allowed severities.
 */
@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC004",
        id = "br.migrate.failed",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
        )
public class FederatedRepositoryMigrationFailedEvent extends AbstractRepositoryEvent {

    @Getter @Setter
    private String uuid;

    public FederatedRepositoryMigrationFailedEvent(BackupRepository br, String uuid, int secondsSpent) {
        setL7Title("event.federated.br.migrate.failed.title");
        setL7Description("event.federated.br.migrate.failed.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
        this.lParam = br.getId();
        this.uuid = uuid;
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
