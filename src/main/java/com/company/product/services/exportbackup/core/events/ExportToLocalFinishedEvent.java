/*
 * Records the end of one export to a transporter folder, found by its operation uuid, with its
 * status and an optional reason. The two-argument constructor passes a null reason. The title key
 * is fixed, and the description key is chosen from the reason first and the status second.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An export of backups to a folder of the transporter ended: completed, failed (with the reason) or stopped.
 */
@EventObject(uuid = "7AAA81A682C54FCD921C9600626E93A2", id = "exportbackup.local.finished", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportToLocalFinishedEvent extends AbstractEvent {

    private final String operationUuid;
    private final ExportBackupConstants.OPERATION_STATUS status;
    private final String reason;

    public ExportToLocalFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status) {
        this(operationUuid, status, null);
    }

    public ExportToLocalFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status, @N String reason) {
        super();
        this.operationUuid = operationUuid;
        this.status = status;
        this.reason = reason;
        setL7Title("exportbackup.event.finished.title");
        // Any non-null reason selects exportbackup.event.finished.failed.reason.text whatever the
        // status, e.g. (STOPPED, "disk full") gives that key with "disk full". A null reason puts
        // the lower-cased status in the key, e.g. FAILED gives
        // exportbackup.event.finished.failed.text with an empty argument; only then must status be
        // non-null.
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
