/*
 * Records the start of a file-level recovery: the session and operation ids, plus the session
 * request and the recovery request behind it. The title and description keys are set once in the
 * constructor. backupObjectName only feeds the description and is not kept, so the setters change
 * the stored data but never the texts already built.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

@EventObject(
        uuid = "8A9E9ED760BBF2D00160BBF47ZC80004",
        id = "rts.filelevel.recovery.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FileLevelRecoveryStartedEvent extends AbstractEvent {
    private String sessionUuid;
    private String operationUuid;
    private SessionRequestDto sessionRequest;
    private FileLevelRecoveryRequest fileLevelRecoveryRequest;

    public FileLevelRecoveryStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, FileLevelRecoveryRequest fileLevelRecoveryRequest, final String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.fileLevelRecoveryRequest = fileLevelRecoveryRequest;
        setL7Title("activity.recovery.filelevel.started.title");

        // Only backupObjectName is passed as a description argument; neither request object is
        // read to build the texts.
        setL7Description("activity.recovery.filelevel.started.text", backupObjectName);
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public void setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
    }

    public SessionRequestDto getSessionRequest() {
        return sessionRequest;
    }

    public void setSessionRequest(SessionRequestDto sessionRequest) {
        this.sessionRequest = sessionRequest;
    }

    public FileLevelRecoveryRequest getFileLevelRecoveryRequest() {
        return fileLevelRecoveryRequest;
    }

    // Writes the fileLevelRecoveryRequest field that getFileLevelRecoveryRequest returns, under
    // the name setNasRecoveryRequest. Code that replaces the request must call this method, as no
    // setter named after the field exists.
    public void setNasRecoveryRequest(FileLevelRecoveryRequest FileLevelRecoveryRequest) {
        this.fileLevelRecoveryRequest = FileLevelRecoveryRequest;
    }
}
