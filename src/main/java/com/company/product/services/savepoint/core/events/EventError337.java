/*
 * Defines a persistent, unique, dismissible and critical event that can be raised at info, warning
 * or error severity.
 */
package com.company.product.services.savepoint.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the system time changed: savepoint retention is suspended until the change is
 * accepted. Unique, so only one stays open; dismissed by name when retention resumes.
 */
@EventObject(uuid = "FAF6EFDA17045D18989522B89582E8F8", id = "error337", isTransient = false, unique = true,
        dismissible = true, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError337 extends AbstractEvent {

    // Only localization keys are set, with no arguments, so the shown text comes entirely from the
    // resources behind these keys.
    public EventError337() {
        setL7Title("notification.error337.title");
        setL7Description("notification.error337.text");
    }
}
