/*
 * Builds a persistent job event for one failed action on an item during a job run, with the action
 * name, the reason, the time spent and the execution id in its texts.
 */
package com.company.product.services.job.run.processing.action.jobObject.events.processing;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 * Job event "job.object.action.failed". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "F5C98B8B0181535DA855BF39F53990BF",
        id = "job.object.action.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobObjectActionFailedEvent extends AbstractJobEvent {

    // secondsSpent is in whole seconds; jobExecutionId may be null and is passed both to the job
    // info and to the description.
    public JobObjectActionFailedEvent(Job job, Identifiable item, JobTypeDescriptor descriptor, String actionName, String reason, int secondsSpent, Long jobExecutionId) {
        if (job != null) {
            // The job info carries the execution id as well as the job id, which ties the event to
            // one run; without a job, neither id is recorded.
            setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("event.job.object.action.failed.title", item == null ? null : item.getName(), actionName);
        // The reason goes through getReason before rendering. The seconds become milliseconds in
        // long arithmetic because of 1000L, so 90 seconds gives 90000 ms and a large int cannot
        // overflow.
        setL7Description("event.job.object.action.failed.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false), actionName, getReason(reason), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L), jobExecutionId);
    }
}
