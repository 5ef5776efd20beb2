/*
 * Declares the event with id "error.rtr4", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor fills both localized texts from the rtr4 keys
 * with a single name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtr4". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "F4EF04C9233656AE9B55BDEC3DE5AECB",
        id = "error.rtr4",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr4 extends AbstractJobEvent {

    // The same name goes to both the title and the description, and a null name is passed on
    // unchanged.
    public EventRtr4(String name) {
        setL7Title("vmware.event.real.time.replication.rtr4.title", name);
        setL7Description("vmware.event.real.time.replication.rtr4.text", name);
    }
}
