/*
 * Base for recovery-outcome events, giving subclasses the status suffix they append to their
 * message keys.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * An event about one item recovery operation, whose title and text depend on how it ended.
 */
public abstract class AbstractObjectRecoveryEvent extends AbstractEvent {

    /**
     * The message key suffix of a final status: "completed", "failed", "stopped" (or "running").
     */
    protected String getResult(FlrConstants.OPERATION_STATUS status) {
        // A null status maps to "failed", the same suffix FAILED itself gives, so a key is always
        // formed.
        return status == null ? FlrConstants.OPERATION_STATUS.FAILED.name().toLowerCase() : status.name().toLowerCase();
    }
}
