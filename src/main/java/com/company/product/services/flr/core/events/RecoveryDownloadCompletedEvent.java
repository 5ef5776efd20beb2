/*
 * Builds the activity event raised when a download of recovered items ends, keeping the operation
 * id, the final status and the raw reason text. The constructor turns the status into the suffix
 * of the title and description message keys, so each outcome picks its own localized text. The
 * getters only hand back what the constructor stored.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A download of recovered items ended: completed, failed or stopped.
 */
@EventObject(
        uuid = "4EE7886512EB4331ADEC285065D7E5A9",
        id = "flr.recovery.download.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class RecoveryDownloadCompletedEvent extends AbstractEvent {

    private final String operationUuid;
    private final FlrConstants.OPERATION_STATUS status;
    private final String statusDesc;

    public RecoveryDownloadCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, String recoveryTypeName,
                                      String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        // Kept exactly as passed, while the description gets getReason(reason) instead of the raw
        // text.
        this.statusDesc = reason;
        // A null status counts as a failure for the text only: the keys end in "failed" while
        // getStatus still returns null. Otherwise the lower-cased constant name is the suffix, so
        // a constant named STOPPED selects activity.recovery.download.complete.title.stopped.
        String result = status == null ? "failed" : status.name().toLowerCase();
        setL7Title("activity.recovery.download.complete.title." + result, recoveryTypeName);
        setL7Description("activity.recovery.download.complete.text." + result, recoveryTypeName, backupObjectName, getReason(reason));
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
