/*
 * Declares the event with id "error.rtrf2", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor fills both localized texts from the rtrf2 keys
 * with a single name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtrf2". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "9F545FF0D30251B295624E8078C3FB80",
        id = "error.rtrf2",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtrf2 extends AbstractJobEvent {

    // The same name goes to both the title and the description, and a null name is passed on
    // unchanged.
    public EventRtrf2(String name) {
        setL7Title("vmware.event.real.time.replication.rtrf2.title", name);
        setL7Description("vmware.event.real.time.replication.rtrf2.text", name);
    }
}
