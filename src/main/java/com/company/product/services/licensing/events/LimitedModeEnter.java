/*
 * Builds the event for the product entering limited mode; it is not tied to a job and, unlike the
 * alarms here, is not marked dismissible or unique.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the license has expired and the product enters the limited mode.
 */
@EventObject(uuid = "A50415149CF1A4D5886C4B9674293789", id = "licensing.limited.mode.enter", supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitedModeEnter extends AbstractEvent {

    // Title and description are message keys with no values.
    public LimitedModeEnter() {
        setL7Title("notification.licensing.limited.enter.title");
        setL7Description("notification.licensing.limited.enter.text");
    }
}
