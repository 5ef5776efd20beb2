/*
 * Declares the event with id "error.rtrf1", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor fills both localized texts from the rtrf1 keys
 * with a single name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtrf1". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "6F54D74C0F105648BD13ECE71C3971C1",
        id = "error.rtrf1",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtrf1 extends AbstractJobEvent {

    // The same name goes to both the title and the description, and a null name is passed on
    // unchanged.
    public EventRtrf1(String name) {
        setL7Title("vmware.event.real.time.replication.rtrf1.title", name);
        setL7Description("vmware.event.real.time.replication.rtrf1.text", name);
    }
}
