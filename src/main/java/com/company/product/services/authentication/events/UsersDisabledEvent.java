/*
 * Records, at INFO severity only, that several users were disabled at once. All their logins
 * travel as one String, stored for getLogins and passed unchanged as the single description
 * argument.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Users were disabled; the logins are comma separated.
 */
@EventObject(
        uuid = "9E1E2D7B4C3F4B1AA3F039E87DB7FD89",
        id = "auth.users.disabled",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UsersDisabledEvent extends AbstractEvent {

    private final String logins;

    public UsersDisabledEvent(String logins) {
        this.logins = logins;

        setL7Title("event.auth.users.disabled.title");
        // Nothing here splits, trims or checks the list, so the message shows it exactly as the
        // caller built it.
        setL7Description("event.auth.users.disabled.text", logins);
    }

    public String getLogins() {
        return logins;
    }
}
