/*
 * Carries the number of items a running recovery has restored and keeps its text in step with that
 * number. The title is set once. Every call to setRecoveredItem stores the count and rebuilds the
 * text from the key prefix, the backup object name and the count. Subclasses change only the
 * prefix, through getMessageKey.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * How many items a running recovery has restored so far. The recovery operation keeps one
 * instance and updates its count as it goes.
 */
@EventObject(
        uuid = "619661787675DED2B9F271CDA7088CC9",
        id = "rts.office365.recovery.progress",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class Office365RecoveryProgressEvent extends AbstractEvent {

    private final String operationUuid;

    private final String backupObjectName;

    // volatile, so a count written by the updating thread is seen by any thread that calls
    // getRecoveredItem.
    private volatile long recoveredItem;

    public Office365RecoveryProgressEvent(String operationUuid, long recoveredItem, final String backupObjectName) {
        this.operationUuid = operationUuid;
        // This must come before setRecoveredItem, which puts backupObjectName into the text;
        // assigned later, the first text would get null.
        this.backupObjectName = backupObjectName;
        // getMessageKey runs inside this constructor, so an override runs before the subclass's
        // own fields are set.
        setL7Title(getMessageKey() + ".title");
        setRecoveredItem(recoveredItem);
    }

    /**
     * The prefix of the title and text keys.
     */
    protected String getMessageKey() {
        return "activity.recovery.office365.progress";
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    /**
     * Each update rewrites the text with the new count.
     */
    public void setRecoveredItem(long recoveredItem) {
        this.recoveredItem = recoveredItem;
        setL7Description(getMessageKey() + ".text", backupObjectName, recoveredItem);
    }

    public long getRecoveredItem() {
        return recoveredItem;
    }
}
