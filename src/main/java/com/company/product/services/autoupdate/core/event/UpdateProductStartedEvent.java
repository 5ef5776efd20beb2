/*
 * Records the start of the product update and exposes the initiator through the Lombok getter.
 * With no user, the plain description key is used and its argument is an empty string; with a
 * user, the by-user key receives the login. The choice of key and its argument always go together.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

/**
 * The product update began, on schedule or at a user's request.
 */
@Getter
@EventObject(uuid = "B16BCE3263D240898B2B167A8E37B1DD", id = "autoupdate.update.started", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class UpdateProductStartedEvent extends AbstractEvent {

    private final AbstractRequest.INITIATOR initiator;

    public UpdateProductStartedEvent(AbstractRequest.INITIATOR initiator, User user) {
        super();
        this.initiator = initiator;
        setL7Description(user == null ? "autoupdate.event.update.started.text" : "autoupdate.event.update.started.by.user.text",
                user == null ? "" : user.getLogin());
        setL7Title("autoupdate.event.update.started.title");
    }
}
