/*
 * Declares the event with id "error.rtr12", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor fills both localized texts from the rtr12 keys
 * with a single name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtr12". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "F5C7CABD11FD5FD382EB6717FCA7CC5E",
        id = "error.rtr12",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr12 extends AbstractJobEvent {

    // The same name goes to both the title and the description, and a null name is passed on
    // unchanged.
    public EventRtr12(String name) {
        setL7Title("vmware.event.real.time.replication.rtr12.title", name);
        setL7Description("vmware.event.real.time.replication.rtr12.text", name);
    }
}
