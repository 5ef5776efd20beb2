/*
 * Defines the event raised for a password reset request, carrying the caller, the login or address
 * that was searched for, and whether the reset goes by mail. The annotation registers it as
 * supporting only the warning severity and no jobs.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Someone asked for a password reset of the user with the given login or mail address.
 */
@EventObject(
        uuid = "48E0CFF4A74A47AEBB6EB9F744110294",
        id = "auth.credentials.reset.attempted",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class CredentialsResetAttemptedEvent extends AbstractEvent {

    private final String callerIdentifier;
    private final String searchString;
    private final boolean viaEmail;

    public CredentialsResetAttemptedEvent(String callerIdentifier, String searchString, boolean viaEmail) {
        this.callerIdentifier = callerIdentifier;
        this.searchString = searchString;
        this.viaEmail = viaEmail;

        setL7Title("event.auth.credentials.reset.attempted.title");
        // Picks the mail text key or the other text key; both receive the search string first and
        // the caller identifier second.
        setL7Description(viaEmail ? "event.auth.credentials.reset.attempted.email.text" : "event.auth.credentials.reset.attempted.file.text",
                searchString, callerIdentifier);
    }

    public String getCallerIdentifier() {
        return callerIdentifier;
    }

    public String getSearchString() {
        return searchString;
    }

    public boolean isViaEmail() {
        return viaEmail;
    }
}
