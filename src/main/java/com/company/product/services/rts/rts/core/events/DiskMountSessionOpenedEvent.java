/*
 * Transient event recording that a disk mount session opened for a user session, carrying the user
 * session id and the session uuid. The constructor sets fixed localization keys, and only the
 * session uuid fills the description.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A disk mount session was opened for a user session.
 */
@EventObject(
        uuid = "DC93F4BD73AA68BA3ABEC52D57BAB8C5",
        id = "rts.disk.mount.session.opened",
        isTransient = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class DiskMountSessionOpenedEvent extends AbstractEvent {

    private final String userSessionId;

    private final String sessionUuid;

    // Both values are stored as given, without null checks.
    public DiskMountSessionOpenedEvent(String userSessionId, String sessionUuid) {
        this.userSessionId = userSessionId;
        this.sessionUuid = sessionUuid;
        setL7Title("event.rts.disk.mount.session.opened.title");
        setL7Description("event.rts.disk.mount.session.opened.text", sessionUuid);
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }
}
