/*
 * Declares the event with id "error.rtr23", registered as non-transient with info, warning and
 * error as its allowed severities. Its constructor ties the event to a job when one is given and
 * links it to two inventory objects, a replica VM and an item. Both names, in that order, go into
 * the title and the description.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error.rtr23". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "7D56D415BD0259C28B45C8F3BE82A6DB",
        id = "error.rtr23",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventRtr23 extends AbstractJobEvent {

    public EventRtr23(Job job, Identifiable replicaVm, Identifiable item) {
        // Job info is attached only for a non-null job; otherwise the event is built without it.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Two related vids are passed, replica VM first and item second. Each is checked on its
        // own, so a missing replica VM gives null in the first slot while the item's vid is still
        // set.
        setRelatedVids(replicaVm == null ? null : InventoryTypeService.toVid(replicaVm), item == null ? null : InventoryTypeService.toVid(item));
        // The title and description use the same argument order as the vids, replica VM name then
        // item name, with null standing in for whichever object is absent.
        setL7Title("vmware.event.real.time.replication.rtr23.title", replicaVm == null ? null : replicaVm.getName(), item == null ? null : item.getName());
        setL7Description("vmware.event.real.time.replication.rtr23.text", replicaVm == null ? null : replicaVm.getName(), item == null ? null : item.getName());
    }
}
