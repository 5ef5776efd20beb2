/*
 * Builds the event for an export of backups to an NFS share. It keeps the operation's uuid, the
 * request details and the initiator. Its constructor sets a localized title and a description
 * filled with the request's format and share path. The two-argument constructor delegates with the
 * USER initiator.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.exportbackup.core.events.dto.NfsExportJsonDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An export of backups to an NFS share started; its activity is made from it.
 */
@EventObject(uuid = "77D5636540914B579038D6A41C50C1C9", id = "exportbackup.nfs.started", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportToNfsStartedEvent extends AbstractEvent {

    // Identifies the export operation this event reports on; it is set once in the constructor.
    private final String operationUuid;
    private final NfsExportJsonDto exportRequest;
    private final AbstractRequest.INITIATOR initiator;

    /**
     * Started by a user.
     */
    public ExportToNfsStartedEvent(String operationUuid, NfsExportJsonDto exportRequest) {
        this(operationUuid, exportRequest, AbstractRequest.INITIATOR.USER);
    }

    public ExportToNfsStartedEvent(String operationUuid, NfsExportJsonDto exportRequest, AbstractRequest.INITIATOR initiator) {
        super();
        this.operationUuid = operationUuid;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        setL7Title("exportbackup.event.started.title");
        // The request must be non-null. A null format is rendered as the text "null" by
        // String.valueOf.
        setL7Description("exportbackup.event.nfs.started.text", String.valueOf(exportRequest.getFormat()), exportRequest.getPath());
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public NfsExportJsonDto getExportRequest() {
        return exportRequest;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
