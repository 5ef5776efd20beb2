/*
 * Builds the event for the end of an export to an NFS share. It carries the operation's uuid, its
 * final status and an optional reason. The constructor picks the description key from these two
 * values. The shorter constructor passes a null reason, so it always takes the status-specific
 * text.
 */
package com.company.product.services.exportbackup.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An export of backups to an NFS share ended: completed, failed (with the reason) or stopped.
 */
@EventObject(uuid = "0430202BE81A41CB8B5BC66E8F6E7911", id = "exportbackup.nfs.finished", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class ExportToNfsFinishedEvent extends AbstractEvent {

    private final String operationUuid;
    private final ExportBackupConstants.OPERATION_STATUS status;
    private final String reason;

    public ExportToNfsFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status) {
        // With no reason, the description key is the one named after the status.
        this(operationUuid, status, null);
    }

    // Status must not be null when reason is null, because status.name() is then called.
    public ExportToNfsFinishedEvent(String operationUuid, ExportBackupConstants.OPERATION_STATUS status, @N String reason) {
        super();
        this.operationUuid = operationUuid;
        this.status = status;
        this.reason = reason;
        setL7Title("exportbackup.event.finished.title");
        // Without a reason, the key is built from the lower-cased constant name: a status constant
        // X gives "exportbackup.event.finished.x.text", with an empty-string argument. With a
        // reason, the failed-reason key is used whatever the status, and the reason fills it.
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
