/*
 * Produces the bm009 cannot-start migration error, whose description names either the backup
 * repository or the backup object depending on a flag, each time followed by the activity text.
 * The title always names the object and lParam always holds the repository id, so the event stays
 * tied to the repository in both cases.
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

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946BM009",
        id = "br.migrate.bm009",
        isTransient = false, unique = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupMigrationError9 extends AbstractEvent implements ParameterAware {

    @Setter
    private Long lParam;
    private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
    @Getter @Setter
    private String[] relatedVids;

    public BackupMigrationError9(BackupRepository br, BackupObject bo, boolean isRepoError, String activity) {
        setL7Title("event.federated.br.migrate.bo.cannot.start.title", bo.getName());
        // Example: isRepoError true picks the br text with the repository's name and activity;
        // false picks the bo text with the object's name and activity.
        if (isRepoError) {
            setL7Description("event.federated.br.migrate.bo.cannot.start.bm009.br.text", br.getName(), activity);
        } else {
            setL7Description("event.federated.br.migrate.bo.cannot.start.bm009.bo.text", bo.getName(), activity);
        }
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
