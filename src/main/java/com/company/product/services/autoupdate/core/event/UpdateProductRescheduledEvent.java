/*
 * Records a reschedule as a non-transient event. Its description receives the login, or an empty
 * string when user is null, and the new start as text; String.valueOf turns a null start into the
 * word null rather than failing.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

/**
 * A user moved the scheduled product update to another time.
 */
@EventObject(uuid = "3C5F868331AE4C8FA6F810498B9C4DAC", id = "autoupdate.update.rescheduled", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class UpdateProductRescheduledEvent extends AbstractEvent {

    public UpdateProductRescheduledEvent(User user, DateTime start) {
        super();
        setL7Description("autoupdate.event.update.rescheduled.text", user == null ? "" : user.getLogin(), String.valueOf(start));
        setL7Title("autoupdate.event.update.rescheduled.title");
    }
}
