/*
 * Records a newly scheduled update as a non-transient event. The description receives the login,
 * empty when user is null, and the start time rendered by String.valueOf, which prints null for a
 * missing date instead of throwing.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * A user scheduled the product update.
 */
@EventObject(uuid = "D7FD7FE97C304AEB8C656DE793D4D3A3", id = "autoupdate.update.scheduled", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class UpdateProductScheduledEvent extends AbstractEvent {

    public UpdateProductScheduledEvent(User user, DateTime start) {
        super();
        setL7Description("autoupdate.event.update.scheduled.text", user == null ? "" : user.getLogin(), String.valueOf(start));
        setL7Title("autoupdate.event.update.scheduled.title");
    }
}
