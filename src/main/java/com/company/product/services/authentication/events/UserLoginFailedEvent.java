/*
 * Records a refused sign-in at WARNING severity only. It keeps the name that was tried, whether a
 * password came with it and the reason. The constructor reduces the password to a flag at once, so
 * the event never holds the password itself.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A sign-in was refused. The password that was tried is never kept: only whether one was given.
 */
@EventObject(
        uuid = "6FE47F843A0F4C67890FF70A42E1E3BA",
        id = "auth.user.login.failed",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class UserLoginFailedEvent extends AbstractEvent {

    private final String username;
    private final boolean passwordGiven;
    private final String reason;

    public UserLoginFailedEvent(String username, String password, String reason) {
        this.username = username;
        // The flag is true only for a non-null, non-empty password: for example null and "" both
        // give false, and "x" gives true.
        this.passwordGiven = password != null && !password.isEmpty();
        this.reason = reason;

        setL7Title("event.auth.user.login.failed.title");
        // A null name or reason is turned into "" for the message only; getUsername and getReason
        // still return null.
        setL7Description("event.auth.user.login.failed.text", username == null ? "" : username, reason == null ? "" : reason);
    }

    public String getUsername() {
        return username;
    }

    public boolean isPasswordGiven() {
        return passwordGiven;
    }

    public String getReason() {
        return reason;
    }
}
