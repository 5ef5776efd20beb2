/*
 * Event raised when a self backup starts. It keeps the target repositories, the process uuid and
 * the initiator for listeners. The constructor also sets the localized title and a description
 * made from the target names, so the text is fixed when the event is created.
 * SelfBackupExecutionEventHandlingService opens an execution record when it receives this event.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.CommonUtils;

import java.util.List;

/**
 * A self backup started to the given repositories; the process uuid ties it to its finished,
 * stopped or failed event, and the initiator names who started it.
 */
@EventObject(uuid = "51304649B8000666552ADAD42F92911C", id = "sbk.backup.started", isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class BackupSystemStartedEvent extends AbstractEvent {

    // Stored as passed, without a copy, so later changes to the caller's list show through
    // getTargets.
    private final List<BackupRepository> targets;
    private final String processUuid;
    private final AbstractRequest.INITIATOR initiator;
    // May be null, while initiator is always stored as given.
    private final AccountInfo initiatorUser;

    public BackupSystemStartedEvent(List<BackupRepository> targets, String processUuid, AbstractRequest.INITIATOR initiator,
                                    @N AccountInfo initiatorUser) {
        this.targets = targets;
        this.processUuid = processUuid;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        setL7Title("selfbackup.event.started.title");
        // The names are read from targets at construction. A list changed later does not change
        // the description.
        setL7Description("selfbackup.event.started.text", CommonUtils.toNamesString(targets));
    }

    public List<BackupRepository> getTargets() {
        return targets;
    }

    public String getProcessUuid() {
        return processUuid;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }

    public AccountInfo getInitiatorUser() {
        return initiatorUser;
    }
}
