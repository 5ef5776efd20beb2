/*
 * Records, at INFO severity only, that a user changed its password. Only the login is kept, never
 * the password; the constructor sets the title key and passes the login as the sole description
 * argument.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user changed its password.
 */
@EventObject(
        uuid = "E7BDDFEF977D4759924DEAC7310CFEEB",
        id = "auth.user.password.updated",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UserPasswordUpdatedEvent extends AbstractEvent {

    private final String login;

    public UserPasswordUpdatedEvent(String login) {
        this.login = login;

        setL7Title("event.auth.user.password.updated.title");
        // The login is passed as given, with no null check.
        setL7Description("event.auth.user.password.updated.text", login);
    }

    public String getLogin() {
        return login;
    }
}
