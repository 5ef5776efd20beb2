/*
 * Carries the start of an export of recovered items: the session and operation ids, the session
 * and export settings as DTOs, and who initiated the request. Everything is fixed in the
 * constructor, which also builds the title and description at once from fixed message keys. The
 * recovery type and backup object names go into that text only and are not stored.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A export of recovered items started; the recovery activity is made from it.
 */
@EventObject(
        uuid = "AC2F0442E090455AA560834199A03AE3",
        id = "flr.recovery.export.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class RecoveryExportStartedEvent extends AbstractEvent {

    // Ids that tie this event to its session and operation; the completed events hold an
    // operationUuid of the same name.
    private final String sessionUuid;
    private final String operationUuid;
    // Stored by reference; later changes made through the DTOs' setters are visible through these
    // getters.
    private final SessionRequestDto sessionRequest;
    private final ExportRequestDto exportRequest;
    // Kept where the download started event keeps a hostname instead.
    private final AbstractRequest.INITIATOR initiator;

    public RecoveryExportStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, ExportRequestDto exportRequest, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
        this.sessionUuid = sessionUuid;
        this.operationUuid = operationUuid;
        this.sessionRequest = sessionRequest;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        // A fixed key with no status suffix; the outcome only appears in the matching completed
        // event.
        setL7Title("activity.recovery.export.started.title", recoveryTypeName);
        setL7Description("activity.recovery.export.started.text", recoveryTypeName, backupObjectName);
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

    public ExportRequestDto getExportRequest() {
        return exportRequest;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
