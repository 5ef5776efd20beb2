/*
 * Records that the onboard transporter was updated, as a non-transient event with fixed title and
 * text keys.
 */
package com.company.product.services.transporter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The onboard transporter (on the director's own host) was updated.
 */
@EventObject(uuid = "D1D03407AF1DAC735E58B45BF61B3613", id = "OnboardTransporterUpdatedEvent", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class OnboardTransporterUpdatedEvent extends AbstractEvent {

    // Has no arguments and no message arguments. Because it is not ParameterAware, nothing ties it
    // to a transporter id or type uuid.
    public OnboardTransporterUpdatedEvent() {
        setL7Title("event.onboard.transporter.updated.title");
        setL7Description("event.onboard.transporter.updated.text");
    }
}
