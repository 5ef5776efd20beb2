/*
 * Builds the ict32 job event for one item, a replica name and a job type descriptor. It sets the
 * job's id, links only the item by vid, and fills the title and description from the ict32 keys.
 * Each input is checked for null before it is used.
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
 * Job event "ict32". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "37D3FC1857EB5FDB8F83140D54D29FBF",
        id = "ict32",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventIct32 extends AbstractJobEvent {

    public EventIct32(Job job, Identifiable item, String replicaName, JobTypeDescriptor descriptor) {
        // Without a job, no job info is set and the base class default stays in place.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The replica name and the descriptor are text only, so the item is the only linked
        // object.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.ict32.title", item == null ? null : item.getName(), replicaName);
        // The description adds descriptor.getSourceObject(false) as its third value, after the
        // item and replica names. A null descriptor passes null there and never calls the method.
        setL7Description("notification.ict32.text", item == null ? null : item.getName(), replicaName, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
