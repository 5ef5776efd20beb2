/*
 * Records, at INFO severity only, that a user changed its own profile. Only the login is kept, not
 * the changed values; it is returned by getLogin and passed as the one description argument.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user changed its own profile.
 */
@EventObject(
        uuid = "9AF2109A57DB4E9D8714DC04969CB7CA",
        id = "auth.user.profile.updated",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UserProfileUpdatedEvent extends AbstractEvent {

    private final String login;

    public UserProfileUpdatedEvent(String login) {
        this.login = login;

        setL7Title("event.auth.user.profile.updated.title");
        // The login is passed as given, with no null check.
        setL7Description("event.auth.user.profile.updated.text", login);
    }

    public String getLogin() {
        return login;
    }
}
