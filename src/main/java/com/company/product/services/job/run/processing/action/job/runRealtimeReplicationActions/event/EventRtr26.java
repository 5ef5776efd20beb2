/*
 * Builds a persisted event about a single VM name, which is passed as the only argument to both
 * the title key and the description key; no job info is set.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

@EventObject(
    uuid = "C0B70FEEFEBF22EDBE560242AC120006",
    id = "error.rtr26",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtr26 extends AbstractJobEvent {

    // vmName is passed on unchanged, so a null name reaches both setters with no fallback text.
    public EventRtr26(String vmName) {
        setL7Title("vmware.event.real.time.replication.rtr26.title", vmName);
        setL7Description("vmware.event.real.time.replication.rtr26.text", vmName);
    }
}
