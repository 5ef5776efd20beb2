/*
 * Builds a persisted job event that records just the id of the given job, together with a title
 * key and a description key that take no arguments.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
    uuid = "C0B70FEEFEBF22EDBE560242AC120005",
    id = "error.rtr25",
    isTransient = false,
    supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO,
        PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.WARNING
    })
public class EventRtr25 extends AbstractJobEvent {

    // Only job.getId() is read here, and it is read first, so a null job fails before the title or
    // description is stored.
    public EventRtr25(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("vmware.event.real.time.replication.rtr25.title");
        setL7Description("vmware.event.real.time.replication.rtr25.text");
    }
}
