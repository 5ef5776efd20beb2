/*
 * Builds a persistent job alarm saying that an item is being processed by another job, naming that
 * blocking job by the name passed in.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "vm.processed.by.other.jobs". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "7889790053D45D91A5D26F62B897124C",
        id = "vm.processed.by.other.jobs",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class VmIsProcessedByOtherJobsAlarm extends AbstractJobEvent {

    // blockingJobName is used only as text and is never resolved to a job; job, item and
    // descriptor may each be null and then give null arguments.
    public VmIsProcessedByOtherJobsAlarm(Job job, String blockingJobName, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            // Only the job id is stored, with no execution id.
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The item is the only related vid, and the blocking job gets none.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.vm.processed.by.other.jobs.title", blockingJobName, item == null ? null : item.getName());
        // The description arguments come in this order: blocking job name, item name, and the
        // descriptor's source object fetched with false.
        setL7Description("notification.vm.processed.by.other.jobs.text", blockingJobName, item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
