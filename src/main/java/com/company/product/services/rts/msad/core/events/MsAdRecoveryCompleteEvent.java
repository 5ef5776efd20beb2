/*
 * Persistent event raised when an Active Directory recovery finishes, carrying the operation id,
 * its final status and the raw status text for the activity record.
 */
package com.company.product.services.rts.msad.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.rts.rts.core.events.AbstractObjectRecoveryEvent;

/**
 * An Active Directory recovery ended.
 */
@EventObject(
        uuid = "01CE49CAA0174EBA9C37A9FFC7B18A9C",
        id = "rts.msad.recovery.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class MsAdRecoveryCompleteEvent extends AbstractObjectRecoveryEvent {

    private final String operationUuid;

    private final FlrConstants.OPERATION_STATUS status;

    private final String statusDesc;

    public MsAdRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;
        // The title and description keys share a suffix that getResult derives from the status, so
        // each status needs its own pair of message keys under these prefixes.
        final String result = getResult(status);
        setL7Title("activity.recovery.msad.complete.title." + result);
        // The description is filled with the backup object name and the reason as getReason
        // renders it, while statusDesc keeps the reason exactly as passed in.
        setL7Description("activity.recovery.msad.complete.text." + result, backupObjectName, getReason(reason));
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
