/*
 * Records, as an event, that a NAS recovery has started. It keeps the session and operation uuids,
 * the session request and the NAS recovery request, then sets fixed title and text keys. Unlike
 * the file, Exchange and SQL started events, it holds no agent session uuid and no agent session
 * request.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A recovery of NAS items started.
 */
@EventObject(
        uuid = "A479DA7C7E644CECE74A3D85FAE0D963",
        id = "rts.nas.recovery.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class NasRecoveryStartedEvent extends AbstractEvent {

    private final String sessionUuid;

    private final String operationUuid;

    private final SessionRequestDto sessionRequest;

    // Uses the API call type NasRecoveryRequest directly rather than a request dto from this
    // package.
    private final NasRecoveryRequest nasRecoveryRequest;

    public NasRecoveryStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest,
            NasRecoveryRequest nasRecoveryRequest, final String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.nasRecoveryRequest = nasRecoveryRequest;
        // backupObjectName reaches only the text. It is not stored, so no getter returns it later.
        setL7Title("activity.recovery.nas.started.title");
        setL7Description("activity.recovery.nas.started.text", backupObjectName);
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

    public NasRecoveryRequest getNasRecoveryRequest() {
        return nasRecoveryRequest;
    }
}
