/*
 * Builds a job event about one item in its constructor: job info from the job's id, the related
 * vid from the item, and a title and description whose single argument is the item name.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error388: the item is not accessible with the permissions of the account.
 */
@EventObject(
        uuid = "743B8D26EB024ED1B352325774E5F59C",
        id = "error388",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError388 extends AbstractJobEvent {

    // The account and its permissions are not passed in; the event carries only the job and the
    // item, and either may be null, leaving job info unset or the item fields null.
    public EventError388(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error388.title", item == null ? null : item.getName());
        setL7Description("notification.error388.text", item == null ? null : item.getName());
    }
}
