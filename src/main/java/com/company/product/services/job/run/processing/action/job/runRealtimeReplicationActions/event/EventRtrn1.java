/*
 * Declares the event with id "error.rtrn1", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor puts a name in the title, and the name plus two
 * retry settings in the description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Job event "error.rtrn1". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "C26AC950DF265751BF673E53603B0C6A",
        id = "error.rtrn1",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtrn1 extends AbstractJobEvent {

    // The description gets three arguments in this order: name, maxRetryCount,
    // retryIntervalMinutes. For example, "vm1", 3, 5 passes exactly those values. The ints are
    // boxed as arguments, and their range is not checked here.
    public EventRtrn1(String name, int maxRetryCount, int retryIntervalMinutes) {
        setL7Title("vmware.event.real.time.replication.rtrn1.title", name);
        setL7Description("vmware.event.real.time.replication.rtrn1.text", name, maxRetryCount, retryIntervalMinutes);
    }
}
