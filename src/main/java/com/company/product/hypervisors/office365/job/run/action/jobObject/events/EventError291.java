/*
 * Builds a persistent job event, with warning or error severity, that names a job's source object
 * in its title. It links that object and the job execution as related inventory items. Everything
 * is set in the constructor from the job, object, type descriptor and execution, and the
 * description key takes no arguments.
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
  uuid = "369F5F67A4A44F4A868285B38ED7D8FB",
  id = "error291",
  isTransient = false,
  unique = true,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError291 extends AbstractJobEvent {

  public EventError291(Job job, Identifiable so, JobTypeDescriptor descriptor, JobExecution je) {
    // The title key gets two arguments: the object's name, then the descriptor's source-object
    // label with false passed. A null so throws a NullPointerException here, before any field is
    // set.
    this.setL7Title("notification.error291.title", so.getName(), descriptor.getSourceObject(false));
    this.setL7Description("notification.error291.text");
    this.setJobInfo(EventJobInfo.create(job.getId()));
    this.setRelatedVids(InventoryTypeService.toVid(so), InventoryTypeService.toVid(je));
  }
}
