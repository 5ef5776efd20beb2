/*
 * Records, as an event, the end of an Office365 recovery, with a title and text chosen by its
 * final status. getResult maps the status to a key suffix. The reason is kept unchanged in
 * statusDesc, and getReason's form of it goes into the text.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

/**
 * A Microsoft 365 recovery ended.
 */
@EventObject(
        uuid = "7421301D05243D8359C78D3D3EB4B48D",
        id = "rts.office365.recovery.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class Office365RecoveryCompleteEvent extends AbstractObjectRecoveryEvent {

    private final String operationUuid;

    private final FlrConstants.OPERATION_STATUS status;

    private final String statusDesc;

    // backupObjectName is used for the text only and is not kept.
    public Office365RecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;
        final String result = getResult(status);
        // Both keys share the suffix: a result "x" gives
        // "activity.recovery.office365.complete.title.x" and
        // "activity.recovery.office365.complete.text.x", so each result needs both keys.
        setL7Title("activity.recovery.office365.complete.title." + result);
        setL7Description("activity.recovery.office365.complete.text." + result, backupObjectName, getReason(reason));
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
