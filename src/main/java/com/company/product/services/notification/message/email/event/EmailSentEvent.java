/*
 * Persistent platform event for a sent e-mail, built from localization keys and the message's
 * subject and recipients.
 */
package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when an e-mail was sent.
 */
@EventObject(uuid = "6F3B5E8A9D1C4B7E8F2A3C5D7E9B1A24", id = "email.sent", isTransient = false, supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class EmailSentEvent extends AbstractEvent {

    public EmailSentEvent(String recipients, String subject) {
        setL7Title("event.email.sent.title");
        // The subject is passed before the recipients, so the text's placeholders must follow that
        // order.
        setL7Description("event.email.sent.text", subject, recipients);
    }
}
