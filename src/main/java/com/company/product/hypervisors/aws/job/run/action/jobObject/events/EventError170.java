/*
 * Declares a persistent job event about one inventory item, carrying a reason and the source
 * object of a job type descriptor. The annotation allows info, warning and error severities.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error170" that the AWS plugin reports. Its texts are the localized keys of the id; the
 * related vids link it to the item it names.
 */
@EventObject(
        uuid = "F9089ADF43E84DABAEAEC761F291CDCF",
        id = "error170",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError170 extends AbstractJobEvent {

    // Any argument may be null. Only a given job sets the job info, and only a given item sets the
    // related vids and the name.
    public EventError170(Job job, Identifiable item, String reason, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error170.title", item == null ? null : item.getName());
        // The description gets the item name, the reason and the source object from
        // getSourceObject(false), in that order.
        setL7Description("notification.error170.text", item == null ? null : item.getName(), reason, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
