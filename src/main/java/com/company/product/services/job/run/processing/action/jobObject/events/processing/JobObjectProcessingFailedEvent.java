/*
 * Builds a persistent job event reporting that one source object failed processing during a job
 * run. The constructor links the event to the job, the execution and the object's inventory id,
 * then fills a localized title and picks one of two description templates depending on whether a
 * retry is planned. The annotation lists error, warning and info as the severities the event may
 * carry.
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

@EventObject(uuid = "8A9E9ED138145C400138145C40D60000", id = "job.object.processing.failed", isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.INFO
        })
public class JobObjectProcessingFailedEvent extends AbstractJobEvent {


    public JobObjectProcessingFailedEvent(
            Job job,
            Identifiable sourceObject,
            String reason, int secondsSpent,
            boolean willRetry, long retryInterval,
            JobTypeDescriptor descriptor,
            Long jobExecutionId) {

        // The execution id is passed along with the job id, so the event is tied to one specific
        // run of the job.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(InventoryTypeService.toVid(sourceObject));

        // The title wording comes from the job-type descriptor, so the same event reads correctly
        // for different job kinds.
        setL7Title("event.job.object.processing.failed.title", descriptor.getSourceObject(true),
                descriptor.getPastAction(false));

        // The retry template takes two more arguments than the other one: the wait before the
        // retry in whole minutes and the source-object label again.
        if (willRetry) {
            // Seconds are scaled to milliseconds for prettyMilliseconds (75 s becomes 75000 ms).
            // The retry interval is integer-divided from milliseconds, so 90000 ms shows as 1
            // minute and anything under 60000 ms shows as 0.
            setL7Description("event.job.object.processing.failed.text2",
                    sourceObject.getName(), descriptor.getSourceObject(false),
                    RenderingUtils.prettyMilliseconds(secondsSpent * 1000),
                    retryInterval / 60000,
                    getReason(reason),
                    descriptor.getSourceObject(true)
            );

        } else {
            setL7Description("event.job.object.processing.failed.text1",
                    sourceObject.getName(), descriptor.getSourceObject(false),
                    RenderingUtils.prettyMilliseconds(secondsSpent * 1000),
                    getReason(reason)
            );
        }
    }
}
