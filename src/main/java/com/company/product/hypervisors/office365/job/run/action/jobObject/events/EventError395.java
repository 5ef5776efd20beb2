/*
 * Builds a persistent job event tying a source object to a backup repository: the title names the
 * object and its descriptor type, and the description names the repository. The object, repository
 * and job execution are all linked as related vids, in that order.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

/**
 * Unlike EventError291, EventError402 and EventError408, this event sets unique to false.
 */
@EventObject(
  uuid = "2717876A65DF4593811327C6ECC94773",
  id = "error395",
  isTransient = false,
  unique = false,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError395 extends AbstractJobEvent {

  public EventError395(Job job, Identifiable so, BackupRepository br, JobTypeDescriptor descriptor, JobExecution je) {
    this.setL7Title("notification.error395.title", so.getName(), descriptor.getSourceObject(false));
    // br is dereferenced here and again for its vid, so a null repository throws a
    // NullPointerException before the job info is set.
    this.setL7Description("notification.error395.text", br.getName());
    this.setJobInfo(EventJobInfo.create(job.getId()));
    this.setRelatedVids(InventoryTypeService.toVid(so), InventoryTypeService.toVid(br), InventoryTypeService.toVid(je));
  }
}
