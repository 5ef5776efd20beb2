/*
 * Records, at INFO severity only, that a user was removed. The constructor keeps the login for
 * getLogin, sets the title key and passes the login as the one argument of the description key.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user was removed.
 */
@EventObject(
        uuid = "675E6D9FE2C041D2979065AD17F04ACD",
        id = "auth.user.removed",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UserRemovedEvent extends AbstractEvent {

    private final String login;

    public UserRemovedEvent(String login) {
        this.login = login;

        setL7Title("event.auth.user.removed.title");
        // The login is passed as given, with no null check.
        setL7Description("event.auth.user.removed.text", login);
    }

    public String getLogin() {
        return login;
    }
}
