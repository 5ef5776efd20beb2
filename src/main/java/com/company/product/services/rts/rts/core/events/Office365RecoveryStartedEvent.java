/*
 * Records, as an event, that an Office365 recovery has started. The constructor stores the session
 * and operation uuids, the session request, the agent session request and the Office365 recovery
 * request. It then sets fixed title and text keys. All fields are final and only read back through
 * getters.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

/**
 * A recovery of Microsoft 365 items started.
 */
@EventObject(
        uuid = "5EEBD81C8D3214CC43F6DF27BEB4A966",
        id = "rts.office365.recovery.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class Office365RecoveryStartedEvent extends AbstractEvent {

    private final String sessionUuid;

    private final String operationUuid;

    private final SessionRequestDto sessionRequest;

    // Holds an agent session request but no agent session uuid, unlike the file, Exchange and SQL
    // started events.
    private final AgentSessionRequestDto agentSessionRequestDto;

    // The API call type Office365RecoveryRequest is kept directly, not turned into a dto of this
    // package.
    private final Office365RecoveryRequest office365RecoveryRequest;

    public Office365RecoveryStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequestDto, Office365RecoveryRequest office365RecoveryRequest,
            final String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequestDto = agentSessionRequestDto;
        this.office365RecoveryRequest = office365RecoveryRequest;
        setL7Title("activity.recovery.office365.started.title");
        // backupObjectName is only an argument of the text; it is not stored, so it cannot be read
        // back.
        setL7Description("activity.recovery.office365.started.text", backupObjectName);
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

    public Office365RecoveryRequest getOffice365RecoveryRequest() {
        return office365RecoveryRequest;
    }
}
