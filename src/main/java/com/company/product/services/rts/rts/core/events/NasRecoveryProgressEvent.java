/*
 * Reports the running item count of a NAS recovery. It reuses the Office365 progress event whole
 * and changes only the prefix of its message keys.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * How many items a running NAS recovery has restored so far. It extends the progress event the
 * shared recovery operation updates, which casts every progress event to that type.
 */
@EventObject(
        uuid = "42457522F7AC26D5CEAB2EC86634BEEB",
        id = "rts.nas.recovery.progress",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class NasRecoveryProgressEvent extends Office365RecoveryProgressEvent {

    public NasRecoveryProgressEvent(String operationUuid, long recoveredItem, final String backupObjectName) {
        super(operationUuid, recoveredItem, backupObjectName);
    }

    @Override
    protected String getMessageKey() {
        // The parent constructor calls this before this class is set up, so it returns a constant
        // and must never read fields of this class.
        return "activity.recovery.nas.progress";
    }
}
