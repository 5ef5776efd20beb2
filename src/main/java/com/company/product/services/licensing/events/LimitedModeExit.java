/*
 * Builds the event for the product leaving limited mode, the counterpart of the enter event, with
 * the same annotation settings and no job.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a license was installed and the product leaves the limited mode.
 */
@EventObject(uuid = "9C67FCDE4A405CA120B417B8F7367E42", id = "licensing.limited.mode.exit", supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitedModeExit extends AbstractEvent {

    // No license details are passed; the text comes from the two keys alone.
    public LimitedModeExit() {
        setL7Title("notification.licensing.limited.exit.title");
        setL7Description("notification.licensing.limited.exit.text");
    }
}
