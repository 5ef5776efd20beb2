/*
 * Builds the persistent job event error230 from a job, an inventory item and its region, in one
 * constructor that sets the job info, related vids, title and description. The event allows only
 * WARNING and ERROR severities, not INFO. Null arguments are tolerated: a null job leaves the job
 * info unset, and a null item or region puts null where its name would go.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error230": an EC2 instance from the marketplace cannot be backed up, because no
 * transporter of its region can serve it (one not on this product's instance and of the
 * instance's platform).
 */
@EventObject(
        uuid = "A58EB8886EDA43FCAB61F3B497D3F671",
        id = "error230",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError230 extends AbstractJobEvent {

    public EventError230(Job job, Identifiable item, Region region) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error230.title", item == null ? null : item.getName());
        // The description takes the item name first and the region name second, while the title
        // takes only the item name.
        setL7Description("notification.error230.text", item == null ? null : item.getName(), region == null ? null : region.getName());
    }
}
