/*
 * Declares a persistent job event with no inventory item, carrying a reason and the source object
 * of a job type descriptor. The annotation allows info, warning and error severities.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error166" that the AWS plugin reports. Its texts are the localized keys of the id; the
 * related vids link it to the item it names.
 */
@EventObject(
        uuid = "5A9F5CCD20EB40F38B1FC2DFD9C1ED2F",
        id = "error166",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError166 extends AbstractJobEvent {

    // No item is involved, so no related vids are ever set. A null job only skips the job info.
    public EventError166(Job job, String reason, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The title gets a single null argument because the event names no item.
        setL7Title("notification.error166.title", null);
        // The description takes the reason first and then the source object read with
        // getSourceObject(false).
        setL7Description("notification.error166.text", reason, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
