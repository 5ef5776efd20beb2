/*
 * Records the start of one CIFS export operation, keeping its uuid, the export request DTO and the
 * initiator. The two-argument constructor assumes a user initiator. The title key is fixed, and
 * the description takes the request's format and path.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.exportbackup.core.events.dto.CifsExportJsonDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An export of backups to a CIFS share started; its activity is made from it.
 */
@EventObject(uuid = "C81ECC8718AE4134A1EA4E180148746A", id = "exportbackup.cifs.started", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportToCifsStartedEvent extends AbstractEvent {

    private final String operationUuid;
    private final CifsExportJsonDto exportRequest;
    private final AbstractRequest.INITIATOR initiator;

    /**
     * Started by a user.
     */
    public ExportToCifsStartedEvent(String operationUuid, CifsExportJsonDto exportRequest) {
        this(operationUuid, exportRequest, AbstractRequest.INITIATOR.USER);
    }

    public ExportToCifsStartedEvent(String operationUuid, CifsExportJsonDto exportRequest, AbstractRequest.INITIATOR initiator) {
        super();
        this.operationUuid = operationUuid;
        this.exportRequest = exportRequest;
        this.initiator = initiator;
        setL7Title("exportbackup.event.started.title");
        // exportRequest must not be null, since both of its getters are called here;
        // String.valueOf turns a null format into the text "null" instead of failing.
        setL7Description("exportbackup.event.cifs.started.text", String.valueOf(exportRequest.getFormat()), exportRequest.getPath());
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    // Returns the stored DTO itself, so changes made through it are seen by this event.
    public CifsExportJsonDto getExportRequest() {
        return exportRequest;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }
}
