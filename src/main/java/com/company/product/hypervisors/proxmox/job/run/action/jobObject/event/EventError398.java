/*
 * Defines a persistent job event, raised at warning or error severity, about an object in a job.
 * The title is built from the descriptor's name, the object's name and the descriptor's source
 * object, and the description from the overlay folder path alone.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "88C91B60CE5A92E3C4C09742D7F975E5",
        id = "error398",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR }
)
public class EventError398 extends AbstractJobEvent {
  // The title passes true to getName but false to getSourceObject; the folder path is the only
  // description argument.
  public EventError398(Job job, Identifiable identifiable, JobTypeDescriptor descriptor, String overlayFolderPath) {
        setL7Title("notification.error398.title", descriptor.getName(true), identifiable.getName(),descriptor.getSourceObject(false));
        setL7Description("notification.error398.text",overlayFolderPath);
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(identifiable));
     }
}
