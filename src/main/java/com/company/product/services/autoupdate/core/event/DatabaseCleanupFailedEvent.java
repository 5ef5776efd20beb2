/*
 * Event reporting a failed database cleanup, with fixed title and description keys and no
 * parameters. Every instance therefore carries the same text. Its annotation sets unique to true,
 * unlike the other events here, which leave it unset or false.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "0A0966441D3B11ED861D0242AC120002", id = "error259", isTransient = false, unique = true, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class DatabaseCleanupFailedEvent extends AbstractEvent {

    public DatabaseCleanupFailedEvent() {
        super();
        setL7Title("autoupdate.event.database.cleanup.failed.title");
        setL7Description("autoupdate.event.database.cleanup.failed.text");
    }

}
