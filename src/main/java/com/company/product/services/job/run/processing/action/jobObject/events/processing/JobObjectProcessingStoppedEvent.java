/*
 * Builds a persistent job event saying that processing of an item was stopped in a run, with the
 * time spent until the stop and the run's execution id.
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
 * Job event "job.object.processing.stopped". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "D43054D464685EF5BFD83215BE99E676",
        id = "job.object.processing.stopped",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobObjectProcessingStoppedEvent extends AbstractJobEvent {

    // secondsSpent is in whole seconds; a null job, item or descriptor gives no job info or a null
    // text argument rather than an exception.
    public JobObjectProcessingStoppedEvent(Job job, Identifiable item, int secondsSpent, JobTypeDescriptor descriptor, Long jobExecutionId) {
        if (job != null) {
            // The job info gets both ids, so the stop belongs to one execution of the job.
            setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("event.job.object.processing.stopped.title", item == null ? null : item.getName());
        // The seconds are widened to milliseconds with 1000L before multiplying, so 120 seconds
        // becomes 120000 and nothing overflows an int; the execution id closes the argument list.
        setL7Description("event.job.object.processing.stopped.text", item == null ? null : item.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L), descriptor == null ? null : descriptor.getSourceObject(false), jobExecutionId);
    }
}
