/*
 * Persistent event raised when an Active Directory recovery starts, capturing everything needed to
 * describe it later: the agent session and session ids, the operation id, the session and agent
 * requests, the recovery settings and the backup object's name. All fields are final and set once
 * in the constructor; the getters only expose them.
 */
package com.company.product.services.rts.msad.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

/**
 * An Active Directory recovery through an agent session started.
 */
@EventObject(
        uuid = "DE9D4E8CB41D3224DFE44541FF91AB84",
        id = "rts.msad.recovery.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class MsAdRecoveryStartedEvent extends AbstractEvent {

    // Uuid of the agent session the recovery runs through, kept apart from sessionUuid.
    private final String agentSessionUuid;

    private final String sessionUuid;

    private final String operationUuid;

    private final SessionRequestDto sessionRequest;

    private final AgentSessionRequestDto agentSessionRequestDto;

    private final MsAdRecoveryRequestDto msadRecovery;

    private final String backupObjectName;

    // Only backupObjectName reaches the localized description; the other arguments are kept for
    // the getters, and none of them is checked for null.
    public MsAdRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequestDto, MsAdRecoveryRequestDto msadRecovery, final String backupObjectName) {
        this.agentSessionUuid = agentSessionUuid;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequestDto = agentSessionRequestDto;
        this.msadRecovery = msadRecovery;
        this.backupObjectName = backupObjectName;
        // The title key is fixed, unlike the completion event, whose keys vary with the status.
        setL7Title("activity.recovery.msad.started.title");
        setL7Description("activity.recovery.msad.started.text", backupObjectName);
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

    public MsAdRecoveryRequestDto getMsadRecovery() {
        return msadRecovery;
    }

    public String getBackupObjectName() {
        return backupObjectName;
    }
}
