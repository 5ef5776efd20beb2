/*
 * Builds the event from participants that may each be null; a null simply becomes a null vid or
 * name in the event. The job id is attached only when a job is given. The title names the item,
 * while the description names the repository, transporter and item plus the descriptor's source
 * object.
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "joex30": the transporter of the storage that holds an item's data (its backup
 * repository, or the tape cartridge of a tape backup) is not available. Its texts are the
 * localized keys of the id; the related vids link it to the items it names.
 */
@EventObject(
        uuid = "EFFB63BE2F075F30AD9A01D393137ED2",
        id = "joex30",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class BackupRepositoryTransporterNotAvailableAlarm extends AbstractJobEvent {

    public BackupRepositoryTransporterNotAvailableAlarm(Job job, Identifiable repository, TransporterHost transporter, Identifiable item, JobTypeDescriptor descriptor) {
        // Without a job the event carries no job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The related vids are passed in the order repository, transporter, item, and a missing
        // participant is passed as null in its place.
        setRelatedVids(repository == null ? null : InventoryTypeService.toVid(repository), transporter == null ? null : InventoryTypeService.toVid(transporter), item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.joex30.title", item == null ? null : item.getName());
        // The arguments follow the order repository name, transporter name, item name, then the
        // descriptor's source object fetched with false.
        setL7Description("notification.joex30.text", repository == null ? null : repository.getName(), transporter == null ? null : transporter.getName(), item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
