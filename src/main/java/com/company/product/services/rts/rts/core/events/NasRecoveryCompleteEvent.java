/*
 * Records, as an event, the end of a NAS recovery, with a title and text chosen by its final
 * status. getResult turns the status into a key suffix. The reason is stored as given, and the
 * text gets getReason's form of it together with the backup object name.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

/**
 * A NAS recovery ended.
 */
@EventObject(
        uuid = "1F40379B174B2F88F0BD32679A48EE92",
        id = "rts.nas.recovery.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class NasRecoveryCompleteEvent extends AbstractObjectRecoveryEvent {

    private final String operationUuid;

    private final FlrConstants.OPERATION_STATUS status;

    private final String statusDesc;

    // backupObjectName goes only into the text; there is no field or getter for it.
    public NasRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;
        final String result = getResult(status);
        // Both keys end in the same suffix. A result "x" gives
        // "activity.recovery.nas.complete.title.x" and the matching text key, so every result
        // needs a key of each kind.
        setL7Title("activity.recovery.nas.complete.title." + result);
        setL7Description("activity.recovery.nas.complete.text." + result, backupObjectName, getReason(reason));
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
