/*
 * Declares a persistent job event about a transporter host rather than an inventory item, with the
 * source object of a job type descriptor. The annotation allows info, warning and error
 * severities.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "error167" that the AWS plugin reports. Its texts are the localized keys of the id; the
 * related vids link it to the item it names.
 */
@EventObject(
        uuid = "9856290D58D647A484A3A9497D1A4BEF",
        id = "error167",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError167 extends AbstractJobEvent {

    // No reason text and no related vids are set. A null job, transporter or descriptor only
    // leaves its own value null.
    public EventError167(Job job, TransporterHost transporter, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The transporter name appears in the title and again as the first description argument.
        setL7Title("notification.error167.title", transporter == null ? null : transporter.getName());
        // The description takes two arguments in this order: transporter name, then the source
        // object from getSourceObject(false).
        setL7Description("notification.error167.text", transporter == null ? null : transporter.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
