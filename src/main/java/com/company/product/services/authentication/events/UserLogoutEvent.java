/*
 * Records, at INFO severity only, that a user signed out. The constructor keeps the login for
 * getLogin, sets the title key and passes the login as the one argument of the description key.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user signed out.
 */
@EventObject(
        uuid = "5A4311330EB0495F9097E83D84FD897E",
        id = "auth.user.logout",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UserLogoutEvent extends AbstractEvent {

    private final String login;

    public UserLogoutEvent(String login) {
        this.login = login;

        setL7Title("event.auth.user.logout.title");
        // The login is passed as given; a null one is not replaced here.
        setL7Description("event.auth.user.logout.text", login);
    }

    public String getLogin() {
        return login;
    }
}
