/*
 * Records, at INFO severity only, that a user was changed. The constructor stores the login for
 * getLogin, sets the title key and passes that login as the single argument of the description
 * key.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user was changed by an administrator.
 */
@EventObject(
        uuid = "04A467E4B2AD43CD982FDA5995DBB3AD",
        id = "auth.user.edited",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UserEditedEvent extends AbstractEvent {

    private final String login;

    public UserEditedEvent(String login) {
        this.login = login;

        setL7Title("event.auth.user.edited.title");
        // Nothing here checks the login, so a null login reaches the message unchanged.
        setL7Description("event.auth.user.edited.text", login);
    }

    public String getLogin() {
        return login;
    }
}
