/*
 * Signals the start of a federated migration, either of a whole repository or of one backup
 * object, chosen by whether a backup object is supplied. The constructor sets title, description,
 * lParam, uuid, totalBackupObject and backupObjectId. The remaining fields are left for callers,
 * whose Lombok setters return the event itself because of @Accessors(chain = true), so they can be
 * chained.
 */
package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@EventObject(uuid = "8A9E9EB53A3021E1013A302D946TC001",
        id = "br.migrate.started",
        isTransient = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
        )
@Accessors(chain = true)
public class FederatedRepositoryMigrationStartedEvent extends AbstractRepositoryEvent {

    // No constructor path writes these name, initiator and user fields, so they start null.
    @Getter @Setter
    private String federatedRepositoryName;
    @Getter @Setter
    private String backupRepositoryName;
    @Getter @Setter
    private String backupObjectName;
    @Getter @Setter
    private Long backupObjectId;
    @Getter @Setter
    private AbstractRequest.INITIATOR initiator;
    @Getter @Setter
    private AccountInfo initiatorUser;

    @Getter @Setter
    private String uuid;

    @Getter @Setter
    private int totalBackupObject;

    public FederatedRepositoryMigrationStartedEvent(BackupRepository fbr, BackupRepository fbrm, BackupObject backupObject, String uuid, int totalBackupObject) {
        // A non-null object selects the object-level text with the object, fbr and fbrm names;
        // null selects the repository-level text with only the fbr and fbrm names.
        if (backupObject != null) {
            setL7Title("event.federated.bo.migrate.started.title");
            setL7Description("event.federated.bo.migrate.started.text", backupObject.getName(), fbr.getName(), fbrm.getName());
        } else {
            setL7Title("event.federated.br.migrate.started.title");
            setL7Description("event.federated.br.migrate.started.text", fbr.getName(), fbrm.getName());
        }
        // lParam takes the id of fbrm, not fbr, so the event is tied to the second repository
        // passed in; backupObjectId is null when no object is given.
        this.lParam = fbrm.getId();
        this.uuid = uuid;
        this.totalBackupObject = totalBackupObject;
        this.backupObjectId = backupObject != null ? backupObject.getId() : null;
    }

}
