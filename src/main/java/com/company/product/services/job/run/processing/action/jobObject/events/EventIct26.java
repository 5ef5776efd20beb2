/*
 * Builds the ict26 job event for a single item. It sets the job's id, links the item by vid, and
 * fills the title and description from the ict26 keys. Each of these uses the item's name as its
 * only value, and a null item becomes null in all three places.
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
 * Job event "ict26". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "35C8A356B83653C38295A7873AE78141",
        id = "ict26",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventIct26 extends AbstractJobEvent {

    public EventIct26(Job job, Identifiable item) {
        // When job is null this step is skipped rather than failing, so the event can still be
        // built with no job info of its own.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // If item is null, toVid and getName are never called. The vid and both texts then get
        // null, e.g. the title receives the key plus one null.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.ict26.title", item == null ? null : item.getName());
        setL7Description("notification.ict26.text", item == null ? null : item.getName());
    }
}
