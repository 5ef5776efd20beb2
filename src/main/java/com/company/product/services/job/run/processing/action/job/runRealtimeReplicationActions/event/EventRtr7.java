/*
 * Declares the event with id "error.rtr7", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor builds both localized texts from the rtr7 keys,
 * using a name and a storage name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtr7". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "BE29895313E7563F8DEE727FD8FD3653",
        id = "error.rtr7",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr7 extends AbstractJobEvent {

    // Title and description get the same two arguments in the same order, name then storageName,
    // so both texts can show either one; neither value is checked for null here.
    public EventRtr7(String name, String storageName) {
        setL7Title("vmware.event.real.time.replication.rtr7.title", name, storageName);
        setL7Description("vmware.event.real.time.replication.rtr7.text", name, storageName);
    }
}
