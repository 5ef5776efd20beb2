/*
 * Builds a non-transient event whose title and description are message keys. The description
 * receives the cancelling user's login, or an empty string when no user is given, so a
 * cancellation without a user still has its argument.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user cancelled the automatic update.
 */
@EventObject(uuid = "13CB9F56E631481E8F0C02B85C31116B", id = "autoupdate.cancelled", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class AutoUpdateCancelledEvent extends AbstractEvent {

    public AutoUpdateCancelledEvent(User user) {
        super();
        setL7Description("autoupdate.event.cancelled.text", user == null ? "" : user.getLogin());
        setL7Title("autoupdate.event.cancelled.title");
    }
}
