/*
 * Builds a persistent, unique-flagged job event whose title and description receive the same two
 * arguments: the object's name and the descriptor's source-object label. The object and the job
 * execution are linked as related vids, and the job itself appears only through its id in the job
 * info.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
  uuid = "2717876A65DF4593811327C6ECC94337",
  id = "error402",
  isTransient = false,
  unique = true,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError402 extends AbstractJobEvent {

  public EventError402(Job job, Identifiable so, JobTypeDescriptor descriptor, JobExecution je) {
    this.setL7Title("notification.error402.title", so.getName(), descriptor.getSourceObject(false));
    // Both values are fetched again rather than reused from the title line, so each key formats
    // its own copy of the arguments.
    this.setL7Description("notification.error402.text", so.getName(), descriptor.getSourceObject(false));
    this.setJobInfo(EventJobInfo.create(job.getId()));
    this.setRelatedVids(InventoryTypeService.toVid(so), InventoryTypeService.toVid(je));
  }
}
