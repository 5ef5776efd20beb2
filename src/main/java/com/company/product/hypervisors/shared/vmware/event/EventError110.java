/*
 * Declares an alarm event type, found by its annotation, whose constructor only sets localized
 * texts; ErrorProcessor raises it as a warning after a guest action fails.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An action in the guest of a VM could not be done; the description gives the reason.
 */
@EventObject(
        uuid = "409965489E65483C8FC0E01CB98B201B",
        id = "error110",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError110 extends AbstractEvent {

    public EventError110(String actionName, String vmName, String reason) {
        setL7Title("notification.error110.title", actionName, vmName);
        // The reason arrives already worded, either localized or taken from the failure's own
        // description.
        setL7Description("notification.error110.text", vmName, reason);
    }
}
