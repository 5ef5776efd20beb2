/*
 * Records the end of a password reset as an event with INFO or WARNING severity. It holds who
 * asked for the reset, whether it worked, the login on success and an optional reason. The
 * constructor stores these fields and uses the success flag to pick the description message key
 * and its arguments. The getters only read the final fields.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The end of a password reset: on success the login of the user whose password was reset, on
 * failure the reason (the text that was tried is not kept).
 */
@EventObject(
        uuid = "AEE453F222E3460E89952F3AB115DEC0",
        id = "auth.credentials.reset",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class CredentialsResetEvent extends AbstractEvent {

    private final String callerIdentifier;
    private final String login;
    private final boolean success;
    private final String reason;

    public CredentialsResetEvent(String callerIdentifier, String loginOrToken, boolean success, @N String reason) {
        this.callerIdentifier = callerIdentifier;
        // On failure the second argument may be a token or a mistyped login, so it is dropped. For
        // example, success false with "abc" leaves getLogin returning null.
        this.login = success ? loginOrToken : null;
        this.success = success;
        this.reason = reason;

        setL7Title("event.auth.credentials.reset.title");
        if (success) {
            // The argument order differs between the two keys: login then caller on success,
            // caller then reason on failure.
            setL7Description("event.auth.credentials.reset.success.text", loginOrToken, callerIdentifier);
        } else {
            // A null reason reaches the message as "", while getReason still returns null.
            setL7Description("event.auth.credentials.reset.failed.text", callerIdentifier, reason == null ? "" : reason);
        }
    }

    public String getCallerIdentifier() {
        return callerIdentifier;
    }

    public String getLogin() {
        return login;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }
}
