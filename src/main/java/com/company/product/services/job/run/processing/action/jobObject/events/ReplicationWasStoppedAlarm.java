/*
 * Builds a persistent job alarm saying that replication of an item to its replica VM was stopped.
 * The constructor fills in the job link, the related vids and the localized title and description
 * from the objects it is given.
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
 * Job event "replication.was.stopped". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "6FC5F579BDBC59DD9DA9A379A3B1D17E",
        id = "replication.was.stopped",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class ReplicationWasStoppedAlarm extends AbstractJobEvent {

    // Every argument may be null, and each null object becomes a null vid or text argument instead
    // of being dereferenced.
    public ReplicationWasStoppedAlarm(Job replicationJob, Job job, Identifiable item, Identifiable replicaVm, JobTypeDescriptor descriptor) {
        // Only the id of job is recorded, with no execution id; replicationJob supplies just its
        // name for the description.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The two related vids come in a fixed order: the replicated item first, then its replica.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), replicaVm == null ? null : InventoryTypeService.toVid(replicaVm));
        setL7Title("notification.replication.was.stopped.title", item == null ? null : item.getName(), replicaVm == null ? null : replicaVm.getName());
        // The description arguments come in this order: replication job name, item name, replica
        // name, and the descriptor's source object fetched with false.
        setL7Description("notification.replication.was.stopped.text", replicationJob == null ? null : replicationJob.getName(), item == null ? null : item.getName(), replicaVm == null ? null : replicaVm.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
