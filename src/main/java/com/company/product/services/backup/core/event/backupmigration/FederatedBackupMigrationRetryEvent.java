/*
 * Announces a retry of a backup repository migration, with a fixed title and a description showing
 * time spent, a scaled retry interval and the reason. lParam is the repository id and rParam the
 * shared repository type uuid.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import lombok.Setter;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946BME001",
        id = "br.migrate.retry.bme001",
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
        )
public class FederatedBackupMigrationRetryEvent extends AbstractEvent implements ParameterAware {

    @Setter
    private Long lParam;

    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public FederatedBackupMigrationRetryEvent(BackupRepository br, long secondsSpent, long retryInterval, String reason) {
        setL7Title("event.federated.br.migrate.bme001.title");
        // secondsSpent is multiplied by 1000L in long arithmetic before prettyMilliseconds, while
        // retryInterval is divided by 60000 with integer division. So 90 becomes 90000, 300000
        // becomes 5, and anything under 60000 shows as 0.
        setL7Description("event.federated.br.migrate.bme001.text", RenderingUtils.prettyMilliseconds(secondsSpent * 1000L), retryInterval/60000, getReason(reason));
        this.lParam = br.getId();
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
