/*
 * Records, at INFO severity only, that several users were enabled at once. All their logins travel
 * as one String, stored for getLogins and passed unchanged as the single description argument.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Users were enabled; the logins are comma separated.
 */
@EventObject(
        uuid = "C74DF14D8F374BE394CD636F5B54C180",
        id = "auth.users.enabled",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UsersEnabledEvent extends AbstractEvent {

    private final String logins;

    public UsersEnabledEvent(String logins) {
        this.logins = logins;

        setL7Title("event.auth.users.enabled.title");
        // Nothing here splits, trims or checks the list, so the message shows it exactly as the
        // caller built it.
        setL7Description("event.auth.users.enabled.text", logins);
    }

    public String getLogins() {
        return logins;
    }
}
