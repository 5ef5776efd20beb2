/*
 * Records that the onboard transporter was created, as a non-transient event with fixed title and
 * text keys.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The onboard transporter (on the director's own host) was created.
 */
@EventObject(uuid = "9A70C5E93596B88C03584A3794565846", id = "OnboardTransporterCreatedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OnboardTransporterCreatedEvent extends AbstractEvent {

    // Takes no arguments and passes none to the messages. Because it is not ParameterAware, it
    // carries no transporter id or type uuid.
    public OnboardTransporterCreatedEvent() {
        setL7Title("event.onboard.transporter.created.title");
        setL7Description("event.onboard.transporter.created.text");
    }
}
