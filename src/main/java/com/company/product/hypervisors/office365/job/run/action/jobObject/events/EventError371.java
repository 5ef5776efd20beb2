/*
 * Builds a job event for one item through its constructor, which sets job info from the job's id,
 * the related vid from the item, and a title and description keyed by message, both with the item
 * name.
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
 * Job event error371: (a warning) some data of the item could not be read.
 */
@EventObject(
        uuid = "527BA55477624CCEBBB07DF3ECEBA07F",
        id = "error371",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError371 extends AbstractJobEvent {

    // Which data failed to read is not passed in; only job and item are taken, each checked for
    // null before use, so a null means no job info or a null name.
    public EventError371(Job job, Identifiable item) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error371.title", item == null ? null : item.getName());
        setL7Description("notification.error371.text", item == null ? null : item.getName());
    }
}
