/*
 * Records, as an event, that a virtual mount session was opened for a user session. It keeps the
 * user session id and the mount session's uuid.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A virtual mount session was opened for a user session.
 */
@EventObject(
        uuid = "A8FEEF6F818FCC0C7D338700A5DE5A7D",
        id = "rts.virtual.mount.session.opened",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class VirtualMountSessionOpenedEvent extends AbstractEvent {

    // Held for readers of the event; only sessionUuid goes into the text.
    private final String userSessionId;

    private final String sessionUuid;

    public VirtualMountSessionOpenedEvent(String userSessionId, String sessionUuid) {
        this.userSessionId = userSessionId;
        this.sessionUuid = sessionUuid;
        // Keys use the "event.rts" prefix, not "activity.recovery". The text gets sessionUuid as
        // its single argument.
        setL7Title("event.rts.virtual.mount.session.opened.title");
        setL7Description("event.rts.virtual.mount.session.opened.text", sessionUuid);
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }
}
