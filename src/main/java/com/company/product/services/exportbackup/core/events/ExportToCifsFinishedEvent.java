/*
 * Records the end of one CIFS export operation, found by its uuid, with its status and an optional
 * reason. The two-argument constructor passes a null reason. The title key is fixed and takes no
 * arguments, while the description key depends first on whether a reason is given.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An export of backups to a CIFS share ended: completed, failed (with the reason) or stopped.
 */
@EventObject(uuid = "32C63DCB73C342D09201129BA520562A", id = "exportbackup.cifs.finished", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportToCifsFinishedEvent extends AbstractEvent {

    private final String operationUuid;
    private final ExportBackupConstants.OPERATION_STATUS status;
    private final String reason;

    public ExportToCifsFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status) {
        this(operationUuid, status, null);
    }

    public ExportToCifsFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status, @N String reason) {
        super();
        this.operationUuid = operationUuid;
        this.status = status;
        this.reason = reason;
        setL7Title("exportbackup.event.finished.title");
        // With a reason, status plays no part in the key: (FAILED, "timeout") and (STOPPED,
        // "timeout") both use exportbackup.event.finished.failed.reason.text with "timeout".
        // Without a reason, status picks the key, e.g. COMPLETED gives
        // exportbackup.event.finished.completed.text with an empty argument, and status is
        // dereferenced only in that case.
        setL7Description(reason == null ? "exportbackup.event.finished." + status.name().toLowerCase() + ".text"
                : "exportbackup.event.finished.failed.reason.text", reason == null ? "" : reason);
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ExportBackupConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
