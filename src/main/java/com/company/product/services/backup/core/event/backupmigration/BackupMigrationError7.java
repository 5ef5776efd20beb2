/*
 * Builds the bm007 variant of the cannot-start migration error. The title carries the backup
 * object's name, the description the transporter host name of the repository, and lParam the
 * repository id. getLParam hands out that id, and getRParam the class-wide repository type uuid.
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

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946BM007",
        id = "br.migrate.bm007",
        isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError7 extends AbstractEvent implements ParameterAware {

    // Only lParam is written per instance; the setter Lombok generates lets callers replace the
    // repository id after construction.
    @Setter
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    @Getter @Setter
    private String[] relatedVids;

    // A null br, bo or transporter host makes the constructor throw NullPointerException.
    public BackupMigrationError7(BackupRepository br, BackupObject bo) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
        setL7Description("event.federated.br.migrate.bo.cannot.start.bm007.text", br.getTransporterHost().getName());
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
