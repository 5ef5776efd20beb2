/*
 * Creates the bm008 cannot-start migration error for a backup object, with the object's name in
 * the title and a description that takes no arguments. The repository serves only for its id,
 * which becomes lParam next to the static repository type uuid.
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

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946BM008",
        id = "br.migrate.bm008",
        isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError8 extends AbstractEvent implements ParameterAware {

    @Setter
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    // relatedVids gets no value here and remains null unless set through its Lombok setter.
    @Getter @Setter
    private String[] relatedVids;

    public BackupMigrationError8(BackupRepository br, BackupObject bo) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
        // Unlike the bm006 and bm007 events, no transporter host is read, so br is used only for
        // getId.
        setL7Description("event.federated.br.migrate.bo.cannot.start.bm008.text");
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
