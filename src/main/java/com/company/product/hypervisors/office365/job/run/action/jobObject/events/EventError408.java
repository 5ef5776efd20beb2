/*
 * Builds a persistent, unique-flagged job event for a failure raised while handling a source
 * object. The title carries the descriptor's name, the object's name and its type label, and the
 * description carries the Throwable's message.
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
  uuid = "32D99FDB7A3945069CC334509B8DD998",
  id = "error408",
  isTransient = false,
  unique = true,
  supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError408 extends AbstractJobEvent {

  public EventError408(Job job, Identifiable so, JobTypeDescriptor descriptor, JobExecution je, Throwable t) {
    // getName is called with true while getSourceObject gets false, and the three values fill the
    // title key in this order.
    this.setL7Title("notification.error408.title", descriptor.getName(true), so.getName(), descriptor.getSourceObject(false));
    // Throwable.getMessage returns null when no message was given, and that null is passed through
    // unchanged. A null t itself throws a NullPointerException.
    this.setL7Description("notification.error408.text", t.getMessage());
    this.setJobInfo(EventJobInfo.create(job.getId()));
    this.setRelatedVids(InventoryTypeService.toVid(so), InventoryTypeService.toVid(je));
  }
}
