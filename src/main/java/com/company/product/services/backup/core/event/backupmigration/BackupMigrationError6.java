/*
 * Describes a non-transient error event raised when a backup object cannot start migrating. The
 * title names the object and the description names the repository's transporter host. The
 * repository id and the repository type uuid are exposed as its two parameters.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;
import lombok.Setter;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946BM006",
        id = "br.migrate.bm006",
        isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError6 extends AbstractEvent implements ParameterAware {

    @Setter
    private Long lParam;
    // Static, so all instances share one value, read when the class loads.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    // Left null by the constructor until it is set.
    @Getter @Setter
    private String[] relatedVids;

    // Dereferences br, bo and the transporter host, so a null among them throws
    // NullPointerException.
    public BackupMigrationError6(BackupRepository br, BackupObject bo) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
        setL7Description("event.federated.br.migrate.bo.cannot.start.bm006.text", br.getTransporterHost().getName());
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
