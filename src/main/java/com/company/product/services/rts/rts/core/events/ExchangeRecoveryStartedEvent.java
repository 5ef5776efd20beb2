/*
 * Records, as an event, that an Exchange recovery through an agent session has started. The
 * constructor takes every identifier and request object at once and stores each in a final field.
 * It then sets a fixed title key and a text key whose argument is the backup object name. The
 * getters only hand those fields back, so an event never changes after it is built.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;

/**
 * An Exchange recovery through an agent session started.
 */
@EventObject(
        uuid = "832B3DA34C4F0D7545E74B06EEB830FC",
        id = "rts.exchange.recovery.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class ExchangeRecoveryStartedEvent extends AbstractEvent {

    // Uuid of the agent session the recovery runs through. It is kept apart from sessionUuid, the
    // recovery session, and neither is checked against the other.
    private final String agentSessionUuid;

    private final String sessionUuid;

    private final String operationUuid;

    private final SessionRequestDto sessionRequest;

    private final AgentSessionRequestDto agentSessionRequestDto;

    // The recovery request as kept with the activity. The field holds the reference it was given,
    // so getRecoveryRequestDto returns that same object.
    private final ExchangeRecoveryRequestDto recoveryRequestDto;

    private final String backupObjectName;

    public ExchangeRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            AgentSessionRequestDto agentSessionRequestDto, ExchangeRecoveryRequestDto recoveryRequestDto, final String backupObjectName) {
        this.agentSessionUuid = agentSessionUuid;
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.agentSessionRequestDto = agentSessionRequestDto;
        this.recoveryRequestDto = recoveryRequestDto;
        this.backupObjectName = backupObjectName;
        // Title and text are set last, after every field is assigned. The text's only argument is
        // backupObjectName, which is passed on as given, null included.
        setL7Title("activity.recovery.exchange.started.title");
        setL7Description("activity.recovery.exchange.started.text", backupObjectName);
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

    public ExchangeRecoveryRequestDto getRecoveryRequestDto() {
        return recoveryRequestDto;
    }

    public String getBackupObjectName() {
        return backupObjectName;
    }
}
