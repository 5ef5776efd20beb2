/*
 * An immutable event carrying the HTTP session id and the recovery session id. The constructor
 * marks the instance transient, as the annotation declares, and sets the localized title and
 * description keys; the description takes the recovery session id as its argument.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A recovery session was closed for the given HTTP session; it is only passed to the listeners,
 * which track the recovery sessions of each HTTP session.
 */
@EventObject(
        uuid = "4624EB9B12274735AA6D63D457741647",
        id = "flr.session.closed",
        isTransient = true,
        isSilent = true,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO})
public class FlrSessionClosedEvent extends AbstractEvent {

    private final String userSessionId;
    private final String flrSessionId;

    // Both ids are stored as given, with no null check; only the recovery session id reaches the
    // description text.
    public FlrSessionClosedEvent(String userSessionId, String flrSessionId) {
        this.userSessionId = userSessionId;
        this.flrSessionId = flrSessionId;
        setTransient(true);
        setL7Title("event.flr.session.closed.title");
        setL7Description("event.flr.session.closed.text", flrSessionId);
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public String getFlrSessionId() {
        return flrSessionId;
    }
}
