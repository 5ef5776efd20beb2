/*
 * Non-transient event for the end of a disk mount. The status picks the message keys through
 * getResult, so a null status gives the failed variants. The raw reason is kept as statusDesc,
 * while the description gets getReason(reason) together with the backup object name.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.flr.FlrConstants;

/**
 * A disk mount for recovery ended.
 */
@EventObject(
        uuid = "C141B70253D34FCEFBC5E71E99A3F95D",
        id = "rts.disk.mount.complete",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class DiskMountCompletedEvent extends AbstractObjectRecoveryEvent {

    private final String operationUuid;

    private final FlrConstants.OPERATION_STATUS status;

    private final String statusDesc;

    public DiskMountCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String reason, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.status = status;
        this.statusDesc = reason;
        // E.g. FAILED gives the title key "activity.recovery.disk.mount.complete.title.failed" and
        // the matching ".text.failed" description key.
        final String result = getResult(status);
        setL7Title("activity.recovery.disk.mount.complete.title." + result);
        setL7Description("activity.recovery.disk.mount.complete.text." + result, backupObjectName, getReason(reason));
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
