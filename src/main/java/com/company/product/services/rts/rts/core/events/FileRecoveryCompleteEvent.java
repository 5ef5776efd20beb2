/*
 * Records, as an event, the end of a file recovery, with a title and text chosen by its final
 * status. The status goes through the inherited getResult to pick a key suffix. The reason is kept
 * as given, while the form returned by getReason goes into the text.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

/**
 * A file recovery through an agent session ended.
 */
@EventObject(
        uuid = "483DE8ED7E87E61399CCF6F24DCF713A",
        id = "rts.file.recovery.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FileRecoveryCompleteEvent extends AbstractObjectRecoveryEvent {

    private final String operationUuid;

    private final FlrConstants.OPERATION_STATUS status;

    private final String statusDesc;

    // backupObjectName is used only in the text and is kept in no field, so no getter returns it.
    public FileRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;
        final String result = getResult(status);
        // One result suffix ends both keys. If getResult returned "x", the keys would be
        // "activity.recovery.file.complete.title.x" and "activity.recovery.file.complete.text.x",
        // so each value it can return needs both keys.
        setL7Title("activity.recovery.file.complete.title." + result);
        setL7Description("activity.recovery.file.complete.text." + result, backupObjectName, getReason(reason));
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
