/*
 * Records a successful sign-in at INFO severity only. The login and the host it came from are kept
 * for the getters and passed, in that order, as the two arguments of the description message key.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user signed in.
 */
@EventObject(
        uuid = "F15146F08C824977B8C70B180D72BC52",
        id = "auth.user.login",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class UserLoginEvent extends AbstractEvent {

    private final String login;
    private final String sourceHost;

    public UserLoginEvent(String login, String sourceHost) {
        this.login = login;
        // Neither value is checked for null before it reaches the message or the getters.
        this.sourceHost = sourceHost;

        setL7Title("event.auth.user.login.title");
        setL7Description("event.auth.user.login.text", login, sourceHost);
    }

    public String getLogin() {
        return login;
    }

    public String getSourceHost() {
        return sourceHost;
    }
}
