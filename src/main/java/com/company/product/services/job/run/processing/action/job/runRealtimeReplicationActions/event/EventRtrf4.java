/*
 * Declares the event with id "error.rtrf4", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor builds both localized texts from the rtrf4
 * keys, using a name and a target name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtrf4". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "88FDC458CAA058EA87F1F21A2453F039",
        id = "error.rtrf4",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtrf4 extends AbstractJobEvent {

    // Title and description get the same two arguments in the same order, name then targetName, so
    // both texts can show either one; neither value is checked for null here.
    public EventRtrf4(String name, String targetName) {
        setL7Title("vmware.event.real.time.replication.rtrf4.title", name, targetName);
        setL7Description("vmware.event.real.time.replication.rtrf4.text", name, targetName);
    }
}
