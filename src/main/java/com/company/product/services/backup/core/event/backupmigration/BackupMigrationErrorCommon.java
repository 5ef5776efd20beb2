/*
 * Reports that migrating a backup object failed, using the failed title with the object's name and
 * a description built from the caller's reason after it passes through the inherited getReason.
 * The event exposes the repository id as lParam and the class-wide repository type uuid as rParam.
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

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946BM00",
        id = "br.migrate.bm000",
        isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationErrorCommon extends AbstractEvent implements ParameterAware {

    @Setter
    private Long lParam;
    // Shared by every instance and set once at class load.
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    @Getter @Setter
    private String[] relatedVids;

    // br and bo must be non-null, since both are dereferenced before any field is set.
    public BackupMigrationErrorCommon(BackupRepository br, BackupObject bo, String reason) {
        setL7Title("event.federated.br.migrate.bo.failed.title", bo.getName());
        setL7Description("event.federated.br.migrate.bo.failed.bm012.text", getReason(reason));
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
