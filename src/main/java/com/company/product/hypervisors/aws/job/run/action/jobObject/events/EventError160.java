/*
 * Declares a persistent job event about one inventory item that carries a reason text. The
 * annotation fixes its id and UUID and allows info, warning and error severities.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error160" that the AWS plugin reports. Its texts are the localized keys of the id; the
 * related vids link it to the item it names.
 */
@EventObject(
        uuid = "6B7B221AEF12466FB41B9DB01C1F000C",
        id = "error160",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError160 extends AbstractJobEvent {

    // Any argument may be null. Without a job no job info is set; without an item the related vids
    // and the name argument are null, but the reason is still passed.
    public EventError160(Job job, Identifiable item, String reason) {
        if (job != null) {
            // The event keeps only the job id, wrapped in EventJobInfo, not the Job object.
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error160.title", item == null ? null : item.getName());
        // The description gets the item name first and the reason second; the text key receives
        // them in that order.
        setL7Description("notification.error160.text", item == null ? null : item.getName(), reason);
    }
}
