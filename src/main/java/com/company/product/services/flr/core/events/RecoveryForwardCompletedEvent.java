/*
 * Builds the activity event raised when a forward of recovered items ends, keeping the operation
 * id, the final status and the raw reason text. The constructor selects the title and description
 * message keys by appending the status, so each outcome has its own localized wording. The getters
 * return the stored values only.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A forward of recovered items ended: completed, failed or stopped.
 */
@EventObject(
        uuid = "3EF6E638746142E185DD84A3A1A33F9B",
        id = "flr.recovery.forward.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class RecoveryForwardCompletedEvent extends AbstractEvent {

    private final String operationUuid;
    private final FlrConstants.OPERATION_STATUS status;
    private final String statusDesc;

    public RecoveryForwardCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, String recoveryTypeName,
                                      String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        // Keeps the raw reason; the description gets the result of getReason(reason) instead.
        this.statusDesc = reason;
        // For a null status the text reads as failed while getStatus returns null. Otherwise the
        // lower-cased constant name is appended, so a constant named STOPPED selects
        // activity.recovery.forward.complete.title.stopped.
        String result = status == null ? "failed" : status.name().toLowerCase();
        setL7Title("activity.recovery.forward.complete.title." + result, recoveryTypeName);
        setL7Description("activity.recovery.forward.complete.text." + result, recoveryTypeName, backupObjectName, getReason(reason));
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
