/*
 * Persistent event that carries only fixed localized title and description keys and supports info,
 * warning and error severities.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "EC31DF54FBCD435B80F58233DF3E4B75",
        id = "pmm001",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class ExitMaintenanceModeEvent extends AbstractEvent {

    // The constructor takes no arguments, so every instance renders the same message.
    public ExitMaintenanceModeEvent() {
        setL7Title("notification.exit.maintenance.mode.title");
        setL7Description("notification.exit.maintenance.mode.text");
    }
}
