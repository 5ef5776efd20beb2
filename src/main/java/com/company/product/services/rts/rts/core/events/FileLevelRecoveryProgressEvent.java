/*
 * Reports how many items a file-level recovery has restored so far for one operation. The title is
 * fixed at construction. The description is rebuilt from backupObjectName and the count on every
 * setRecoveredItem call, so one instance can be updated in place as recovery advances.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9ED760BBF2D00160BBF47AS40005",
        id = "rts.filelevel.recovery.progress",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FileLevelRecoveryProgressEvent extends AbstractEvent {
    private String operationUuid;
    private String backupObjectName;
    // Volatile so a thread calling getRecoveredItem sees the count most recently written by
    // another thread through setRecoveredItem.
    private volatile long recoveredItem;

    public FileLevelRecoveryProgressEvent(String operationUuid, long recoveredItem, final String backupObjectName) {
        this.operationUuid = operationUuid;
        this.backupObjectName = backupObjectName;
        setL7Title("activity.recovery.filelevel.progress.title");
        // Goes through the setter so the first description is built exactly the way later updates
        // build it.
        setRecoveredItem(recoveredItem);
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public void setRecoveredItem(long recoveredItem) {
        this.recoveredItem = recoveredItem;
        setL7Description("activity.recovery.filelevel.progress.text", backupObjectName, recoveredItem);
    }

    public long getRecoveredItem() {
        return recoveredItem;
    }
}
