/*
 * Builds a persistent job event naming a source object in its title, with a fixed description and
 * the job's id as job info.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(
        uuid = "DFCE8907325744DABCC3D4E49E240D4C",
        id = "error328",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError328 extends AbstractJobEvent {

    // Unlike most neighbouring events, no related vids are set, so the source object is referenced
    // only by name. Both job and so must be non-null, or a NullPointerException is thrown.
    public EventError328(Job job, SourceObject so) {
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setL7Title("notification.error328.title", so.getName());
        this.setL7Description("notification.error328.text");
    }
}
