/*
 * Persistent platform event that describes a failed send. Its title and description are
 * localization keys rather than finished text.
 */
package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when an e-mail could not be sent with the configured settings.
 */
@EventObject(uuid = "0C7E2A9B5D3F4E1A8B6C9D2E4F7A1B35", id = "email.cannot.be.sent", isTransient = false, supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class EmailCannotBeSentEvent extends AbstractEvent {

    public EmailCannotBeSentEvent(Throwable cause) {
        setL7Title("event.email.cannot.be.sent.title");
        // The description's placeholder is filled with the reason that getReason derives from the
        // cause.
        setL7Description("event.email.cannot.be.sent.text", getReason(cause));
    }
}
