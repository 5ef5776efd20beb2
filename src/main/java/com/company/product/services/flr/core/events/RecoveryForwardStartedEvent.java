/*
 * Carries the start of a forward of recovered items: the session and operation ids, the session
 * and forward settings as DTOs, and the request initiator. All fields are assigned once in the
 * constructor. The same constructor sets the title and description from fixed message keys,
 * passing the recovery type and backup object names, which are not stored anywhere else on the
 * event.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A forward of recovered items started; the recovery activity is made from it.
 */
@EventObject(
        uuid = "879E544213CB4E77BBD49467BE3B8D0D",
        id = "flr.recovery.forward.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class RecoveryForwardStartedEvent extends AbstractEvent {

    // The operationUuid matches by name the field carried by the completed events.
    private final String sessionUuid;
    private final String operationUuid;
    // Stored as passed; since the DTOs are mutable, later edits through their setters show up in
    // these getters.
    private final SessionRequestDto sessionRequest;
    private final ForwardRequestDto forwardRequest;
    // Present here and on the export start, whereas the download start records a hostname.
    private final AbstractRequest.INITIATOR initiator;

    public RecoveryForwardStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, ForwardRequestDto forwardRequest, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.forwardRequest = forwardRequest;
        this.initiator = initiator;
        // No status suffix here; the result is worded only by the completed event.
        setL7Title("activity.recovery.forward.started.title", recoveryTypeName);
        setL7Description("activity.recovery.forward.started.text", recoveryTypeName, backupObjectName);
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

    public ForwardRequestDto getForwardRequest() {
        return forwardRequest;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
