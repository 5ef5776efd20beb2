/*
 * Builds a persistent job event reporting a count, passed in as a string, for a job. The count
 * appears in both title and description, and the description also carries the job's inventory id.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(
  uuid = "DFCE8907325744DABCC3D4E49E240D4A",
  id = "error327",
  isTransient = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError327 extends AbstractJobEvent {

    public EventError327(Job job, String count, SourceObject so, JobExecution je) {
        this.setL7Title("notification.error327.title", count);
        // The job goes into the description as a vid rather than into the related vids, which hold
        // only the source object and the execution.
        this.setL7Description("notification.error327.text", count, InventoryTypeService.toVid(job));
        this.setJobInfo(EventJobInfo.create(job.getId()));
        this.setRelatedVids(InventoryTypeService.toVid(so), InventoryTypeService.toVid(je));
    }
}
