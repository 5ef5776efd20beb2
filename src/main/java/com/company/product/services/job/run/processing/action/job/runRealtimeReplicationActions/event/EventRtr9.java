/*
 * Declares the event with id "error.rtr9", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor fills both localized texts from the rtr9 keys
 * with a single name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtr9". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "654ADFEFAEB05DA088EC7A23226EA569",
        id = "error.rtr9",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr9 extends AbstractJobEvent {

    // The same name goes to both the title and the description, and a null name is passed on
    // unchanged.
    public EventRtr9(String name) {
        setL7Title("vmware.event.real.time.replication.rtr9.title", name);
        setL7Description("vmware.event.real.time.replication.rtr9.text", name);
    }
}
