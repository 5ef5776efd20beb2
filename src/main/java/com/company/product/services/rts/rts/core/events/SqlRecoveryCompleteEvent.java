/*
 * Records, as an event, the end of an SQL recovery, with a title and text chosen by its final
 * status. getResult maps the status to a key suffix. statusDesc keeps the reason as given, while
 * the text gets getReason's form of it and the backup object name.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

/**
 * A Microsoft SQL recovery ended.
 */
@EventObject(
        uuid = "CBB9E0DCE1C6B86BF7DDC3067B7EA23C",
        id = "rts.sql.recovery.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class SqlRecoveryCompleteEvent extends AbstractObjectRecoveryEvent {

    private final String operationUuid;

    private final FlrConstants.OPERATION_STATUS status;

    private final String statusDesc;

    // backupObjectName is used in the text only and is kept in no field.
    public SqlRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;
        final String result = getResult(status);
        // Both keys take the same suffix: a result "x" gives
        // "activity.recovery.sql.complete.title.x" and the matching text key, so every result
        // needs both.
        setL7Title("activity.recovery.sql.complete.title." + result);
        setL7Description("activity.recovery.sql.complete.text." + result, backupObjectName, getReason(reason));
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
