/*
 * Records, as an event, that a virtual mount session was closed. It names the user session the
 * mount belonged to and the mount session's own uuid.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A virtual mount session was closed.
 */
@EventObject(
        uuid = "013478616E270E092F76B78EAA16BEEE",
        id = "rts.virtual.mount.session.closed",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class VirtualMountSessionClosedEvent extends AbstractEvent {

    // Kept for readers of the event, but not put into the text.
    private final String userSessionId;

    private final String sessionUuid;

    public VirtualMountSessionClosedEvent(String userSessionId, String sessionUuid) {
        this.userSessionId = userSessionId;
        this.sessionUuid = sessionUuid;
        // The keys start with "event.rts" rather than the "activity.recovery" prefix of the
        // recovery events. The text's only argument is sessionUuid.
        setL7Title("event.rts.virtual.mount.session.closed.title");
        setL7Description("event.rts.virtual.mount.session.closed.text", sessionUuid);
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }
}
