/*
 * A persisted, info-only event with fixed localization keys for title and description; it carries
 * no data.
 */
package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The change of the system clock was accepted: the work that depends on the time goes on.
 */
@EventObject(id = "system.time.change.accepted", uuid = "4C8D2A7E9B1F4A3C8E6D5B2A1F0E9C7D", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SystemTimeChangeAcceptedEvent extends AbstractEvent {

    public SystemTimeChangeAcceptedEvent() {
        setL7Title("event.system.time.change.accepted.title");
        setL7Description("event.system.time.change.accepted.text");
    }
}
