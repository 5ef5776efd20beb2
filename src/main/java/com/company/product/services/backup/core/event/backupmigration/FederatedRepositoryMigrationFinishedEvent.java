/*
 * Records that a backup repository migration finished, with the repository name and the elapsed
 * time formatted by prettySeconds in the description. It stores the caller's uuid and sets the
 * inherited lParam to the repository id, which getLParam returns along with the inherited rParam.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;
import lombok.Setter;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC002",
        id = "br.migrate.finished",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
        )
public class FederatedRepositoryMigrationFinishedEvent extends AbstractRepositoryEvent {

    @Getter @Setter
    private String uuid;

    // br is dereferenced for name and id, so a null repository throws NullPointerException; uuid
    // is stored as given.
    public FederatedRepositoryMigrationFinishedEvent(BackupRepository br, String uuid, int secondsSpent) {
        setL7Title("event.federated.br.migrate.finished.title");
        setL7Description("event.federated.br.migrate.finished.text", br.getName(), RenderingUtils.prettySeconds(secondsSpent));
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
