/*
 * Persistent event of error or warning severity, whose localized title and text come from message
 * keys, with the failure's reason filled into the text.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a support bundle could not be made.
 */
@EventObject(uuid = "7BD0CA5BDD3C74951E5DC1BA12B9D9CC", id = "support.bundle.create.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class SupportBundleCreateFailedEvent extends AbstractEvent {

    // The cause itself is passed, and the inherited getReason derives from it the reason shown in
    // the text.
    public SupportBundleCreateFailedEvent(Throwable cause) {
        setL7Title("event.support.bundle.create.failed.title");
        setL7Description("event.support.bundle.create.failed.text", getReason(cause));
    }
}
