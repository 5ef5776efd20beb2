/*
 * Builds the event for an export of backups to a local folder. It keeps the operation's uuid, the
 * request details and who started it, and exposes them unchanged through getters. The constructor
 * also sets the localized title and a description, filling the description with the request's
 * format and path. The two-argument constructor delegates with the USER initiator, so every path
 * through the class runs the full constructor.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.exportbackup.core.events.dto.LocalExportJsonDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An export of backups to a folder of the transporter started; its activity is made from it.
 */
@EventObject(uuid = "DBDB81E4255E4C08822E4BFAA1D94573", id = "exportbackup.local.started", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportToLocalStartedEvent extends AbstractEvent {

    // Identifies the export operation this event reports on; it is set once and never changed.
    private final String operationUuid;
    private final LocalExportJsonDto exportRequest;
    private final AbstractRequest.INITIATOR initiator;

    /**
     * Started by a user.
     */
    public ExportToLocalStartedEvent(String operationUuid, LocalExportJsonDto exportRequest) {
        this(operationUuid, exportRequest, AbstractRequest.INITIATOR.USER);
    }

    public ExportToLocalStartedEvent(String operationUuid, LocalExportJsonDto exportRequest, AbstractRequest.INITIATOR initiator) {
        super();
        this.operationUuid = operationUuid;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        setL7Title("exportbackup.event.started.title");
        // The request must not be null, since its format and path are read here. A null format
        // becomes the text "null" through String.valueOf.
        setL7Description("exportbackup.event.local.started.text", String.valueOf(exportRequest.getFormat()), exportRequest.getPath());
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public LocalExportJsonDto getExportRequest() {
        return exportRequest;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
