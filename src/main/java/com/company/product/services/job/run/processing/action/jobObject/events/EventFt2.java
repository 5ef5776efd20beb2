/*
 * Creates the "ft2" event from a job, an action string and one item, without any job type
 * descriptor. It sets job info from the job id and the item's vid as the only related vid. The
 * title and the description take the same two arguments: the action and the item name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "ft2". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "61DAF72D8A8452D195D2BB6F753D7F9B",
        id = "ft2",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventFt2 extends AbstractJobEvent {

    // The action is passed as given, possibly null, and comes before the item name in both texts.
    // A null item gives a null vid and a null name, and a null job leaves job info unset.
    public EventFt2(Job job, String action, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.ft2.title", action, item == null ? null : item.getName());
        setL7Description("notification.ft2.text", action, item == null ? null : item.getName());
    }
}
