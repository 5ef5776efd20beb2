/*
 * Event for the start or resumption of a repository action. It keeps the action, its display text,
 * the repository name, the initiator and user, the interrupt flag and the process uuid in final
 * fields with getters. Title and description both take the action text and the repository name,
 * and one flag picks the started or resumed keys.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;

/**
 * A repository action (self-healing, space reclaim, verification) started or resumed.
 */
@Getter
@EventObject(uuid = "D9903E41AB9AC60C5E5A9F154C090105",
        id = "br.maintenance.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class BackupRepositoryMaintenanceStartedEvent extends AbstractRepositoryEvent {

    private final BackupService.REPO_ACTION action;
    private final String actionText;
    private final String backupRepositoryName;
    private final AbstractRequest.INITIATOR initiator;
    private final AccountInfo initiatorUser;
    // A boxed Boolean, but it is filled from a primitive parameter, so it is never null.
    private final Boolean interruptSpaceReclaim;
    private final String uuid;
    private final boolean resume;

    // The action text is resolved first, so an unsupported action throws before any text is set.
    public BackupRepositoryMaintenanceStartedEvent(BackupRepository br, BackupService.REPO_ACTION action, AbstractRequest.INITIATOR initiator,
            AccountInfo initiatorUser, boolean interruptSpaceReclaim, String uuid, boolean resume) {
        this.actionText = getDescription(action);
        this.action = action;
        this.backupRepositoryName = br.getName();
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        this.uuid = uuid;
        this.resume = resume;
        // Example: with resume true, the title key is event.br.maintenance.resumed.title, with
        // actionText and the repository name as its two arguments; the description uses the
        // matching text key and the same arguments.
        setL7Title(resume ? "event.br.maintenance.resumed.title" : "event.br.maintenance.started.title", actionText, br.getName());
        setL7Description(resume ? "event.br.maintenance.resumed.text" : "event.br.maintenance.started.text", actionText, br.getName());
        // lParam carries the repository id, as in the other repository events.
        lParam = br.getId();
    }
}
