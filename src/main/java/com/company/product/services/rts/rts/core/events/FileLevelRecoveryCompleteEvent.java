/*
 * Builds the non-transient event for a finished file-level recovery, holding the operation id, the
 * final status and a reason text. The constructor derives one result suffix from the status and
 * appends it to both the title key and the description key, so the two texts always describe the
 * same outcome.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

@EventObject(
        uuid = "8A9E9ED760BBF2D00160BBF38028032",
        id = "rts.filelevel.recovery.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FileLevelRecoveryCompleteEvent extends AbstractObjectRecoveryEvent {
    private String operationUuid;
    private FlrConstants.OPERATION_STATUS status;
    private String statusDesc;

    public FileLevelRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;
        final String result = getResult(status);
        setL7Title("activity.recovery.filelevel.complete.title." + result);

        // The description gets the backup object name and the reason as returned by getReason,
        // while the raw reason is kept unchanged in statusDesc.
        setL7Description("activity.recovery.filelevel.complete.text." + result, backupObjectName, getReason(reason));
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public FlrConstants.OPERATION_STATUS getStatus() {
        return status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }
}
