/*
 * Declares the event with id "error.rtrf3", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor fills both localized texts from the rtrf3 keys
 * with a single name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtrf3". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "C5CD0FC493515D13AC5C6F623288317E",
        id = "error.rtrf3",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtrf3 extends AbstractJobEvent {

    // The same name goes to both the title and the description, and a null name is passed on
    // unchanged.
    public EventRtrf3(String name) {
        setL7Title("vmware.event.real.time.replication.rtrf3.title", name);
        setL7Description("vmware.event.real.time.replication.rtrf3.text", name);
    }
}
