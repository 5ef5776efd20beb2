/*
 * Declares the event with id "error.rtr10", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor builds both localized texts from the rtr10
 * keys, using a name and a host name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtr10". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "FB4C093C7F835A4B912D15BAF6738F74",
        id = "error.rtr10",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr10 extends AbstractJobEvent {

    // Title and description get the same two arguments in the same order, name then hostName, so
    // both texts can show either one; neither value is checked for null here.
    public EventRtr10(String name, String hostName) {
        setL7Title("vmware.event.real.time.replication.rtr10.title", name, hostName);
        setL7Description("vmware.event.real.time.replication.rtr10.text", name, hostName);
    }
}
