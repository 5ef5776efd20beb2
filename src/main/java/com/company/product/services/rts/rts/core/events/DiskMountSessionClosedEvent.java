/*
 * Transient event recording that a disk mount session closed, carrying the user session id and the
 * session uuid. The localization keys are set at construction, and only the session uuid fills the
 * description.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A disk mount session was closed.
 */
@EventObject(
        uuid = "7197CE0127DE06407BD564FE2B58CF44",
        id = "rts.disk.mount.session.closed",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class DiskMountSessionClosedEvent extends AbstractEvent {

    private final String userSessionId;

    private final String sessionUuid;

    // Both values are stored as given, without null checks.
    public DiskMountSessionClosedEvent(String userSessionId, String sessionUuid) {
        this.userSessionId = userSessionId;
        this.sessionUuid = sessionUuid;
        setL7Title("event.rts.disk.mount.session.closed.title");
        setL7Description("event.rts.disk.mount.session.closed.text", sessionUuid);
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }
}
