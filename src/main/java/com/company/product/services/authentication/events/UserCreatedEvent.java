/*
 * Records, at INFO severity only, that a user was added. The login is kept for getLogin, and the
 * constructor sets the title key and passes the login as the one argument of the description key.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user was added.
 */
@EventObject(
        uuid = "A9BA6DC50E0642CBA5994B74C61B12B7",
        id = "auth.user.created",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UserCreatedEvent extends AbstractEvent {

    private final String login;

    public UserCreatedEvent(String login) {
        this.login = login;

        setL7Title("event.auth.user.created.title");
        // The login is passed as given, with no null check, unlike the failed sign-in event.
        setL7Description("event.auth.user.created.text", login);
    }

    public String getLogin() {
        return login;
    }
}
