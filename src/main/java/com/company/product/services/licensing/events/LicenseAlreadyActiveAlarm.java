/*
 * Builds a fixed alarm with no arguments: its title and description come only from message keys,
 * and it is not tied to any job.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the license to install is the active license already.
 */
@EventObject(uuid = "9C8027125618B41B454AFAF695183FFC", id = "licensing.already.active", dismissible = true, unique = true, supportsJobs = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LicenseAlreadyActiveAlarm extends AbstractEvent {

    // Every instance carries the same two keys and no values.
    public LicenseAlreadyActiveAlarm() {
        setL7Title("notification.licensing.already.active.title");
        setL7Description("notification.licensing.already.active.text");
    }
}
