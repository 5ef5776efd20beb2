/*
 * Records, as an event, that a file recovery through an agent session has started. The constructor
 * stores the agent session and recovery session uuids, the operation uuid, both session requests,
 * the file recovery request and the backup object name. It then sets a fixed title key and a text
 * key whose argument is the backup object name. All fields are final and only read back through
 * getters.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;

/**
 * A file recovery through an agent session started.
 */
@EventObject(
        uuid = "DA6881B891FF1D4355C9B31FBD7BB533",
        id = "rts.file.recovery.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FileRecoveryStartedEvent extends AbstractEvent {

    // Uuid of the agent session the recovery runs through, held next to sessionUuid, the recovery
    // session; the two are stored separately.
    private final String agentSessionUuid;

    private final String sessionUuid;

    private final String operationUuid;

    private final SessionRequestDto sessionRequest;

    private final AgentSessionRequestDto agentSessionRequestDto;

    // The file recovery request: its type, target location, overwrite rule and paths.
    // getFileRecovery returns this same reference.
    private final FileRecoveryRequestDto fileRecovery;

    private final String backupObjectName;

    public FileRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequestDto, FileRecoveryRequestDto fileRecovery, final String backupObjectName) {
        this.agentSessionUuid = agentSessionUuid;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequestDto = agentSessionRequestDto;
        this.fileRecovery = fileRecovery;
        this.backupObjectName = backupObjectName;
        // Title and text are set only after all fields are assigned. The text receives
        // backupObjectName unchanged, even when it is null.
        setL7Title("activity.recovery.file.started.title");
        setL7Description("activity.recovery.file.started.text", backupObjectName);
    }

    public String getAgentSessionUuid() {
        return agentSessionUuid;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public AgentSessionRequestDto getAgentSessionRequestDto() {
        return agentSessionRequestDto;
    }

    public FileRecoveryRequestDto getFileRecovery() {
        return fileRecovery;
    }

    public String getBackupObjectName() {
        return backupObjectName;
    }
}
