/*
 * Builds a persistent job event marking the start of processing of one item in a run; it is the
 * only processing event here with no duration argument.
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

/**
 * Job event "job.object.processing.started". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "8B572F55489652B3B09E53EA0520BD61",
        id = "job.object.processing.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class JobObjectProcessingStartedEvent extends AbstractJobEvent {

    // Each of job, item and descriptor may be null and then gives null texts or no job info;
    // jobExecutionId is passed on even when it is null.
    public JobObjectProcessingStartedEvent(Job job, Identifiable item, JobTypeDescriptor descriptor, Long jobExecutionId) {
        if (job != null) {
            // Recording the execution id with the job id ties the event to one run rather than to
            // the job alone.
            setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("event.job.object.processing.started.title", item == null ? null : item.getName());
        // The description arguments come in this order: item name, the descriptor's source object
        // fetched with false, and the execution id.
        setL7Description("event.job.object.processing.started.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false), jobExecutionId);
    }
}
