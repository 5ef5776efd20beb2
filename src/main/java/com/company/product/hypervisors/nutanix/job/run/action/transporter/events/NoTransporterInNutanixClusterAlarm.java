/*
 * A persistent job event for the case where one item of a job has no transporter in its Nutanix
 * cluster. The constructor fills job info, related vids and a localized title and description from
 * whichever of its arguments are present. Every argument may be null, and a null argument gives a
 * null value in the matching slot.
 */
package com.company.product.hypervisors.nutanix.job.run.action.transporter.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * No transporter runs in the Nutanix cluster an item of the job is read from or written to.
 */
@EventObject(
        uuid = "2730A2DEAA0F45E0BC97C9D8DB56B3B8",
        id = "nutanix.transporter.none.in.cluster",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransporterInNutanixClusterAlarm extends AbstractJobEvent {

    public NoTransporterInNutanixClusterAlarm(Job job, Identifiable item, Identifiable cluster, JobTypeDescriptor descriptor) {
        // Job info is set only for a non-null job; otherwise the event carries none.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // There are two related vids, item first and then cluster, each null when its object is
        // missing.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), cluster == null ? null : InventoryTypeService.toVid(cluster));
        // The title takes the item name and then the cluster name as its parameters.
        setL7Title("nutanix.event.transporter.none.in.cluster.title", item == null ? null : item.getName(), cluster == null ? null : cluster.getName());
        // The description adds a third parameter, the descriptor's source object, read with
        // getSourceObject(false).
        setL7Description("nutanix.event.transporter.none.in.cluster.text", item == null ? null : item.getName(),
                cluster == null ? null : cluster.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
