/*
 * Builds a non-transient job event that links a replication job to a source and replica VM pair
 * and points at a related recovery job. The constructor sets everything once, as message keys plus
 * arguments, so an instance holds no other state of its own.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        uuid = "51204A20FEBF11EDBE560502AC220009",
        id = "error.rtrn3",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventRtrn3 extends AbstractJobEvent {
    public EventRtrn3(Job replicationJob, Job recoveryJob, Identifiable sourceVm, Identifiable replicaVm) {
        // Job info comes from the replication job only; the recovery job appears only as
        // description arguments.
        setJobInfo(EventJobInfo.create(replicationJob.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(replicaVm));
        setL7Title("vmware.event.real.time.replication.rtrn3.title",
                sourceVm.getName());
        // The order of the arguments must match the message: source name, replica name, recovery
        // job identifier, recovery job name.
        setL7Description("vmware.event.real.time.replication.rtrn3.text",
                sourceVm.getName(),
                replicaVm.getName(),
                InventoryTypeService.toVid(recoveryJob),
                recoveryJob.getName());
    }
}
