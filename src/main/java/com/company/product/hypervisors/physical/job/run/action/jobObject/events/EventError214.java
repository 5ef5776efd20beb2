/*
 * Builds a persistent job event for one item, carrying the job id, the item's vid as its related
 * vid, and a localized title and text made from the item's name and the plugin's value.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error214 (a warning): the physical machine reported a problem, described by the value the plugin sent.
 */
@EventObject(
        uuid = "99A9DA7084CC499EAB6AFB84A21BCDC2",
        id = "error214",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError214 extends AbstractJobEvent {

    public EventError214(Job job, Identifiable item, String value) {
        // A null job leaves the event without job info.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // A null item gives a null related vid and a null name in both texts, so the event can
        // still be built.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error214.title", item == null ? null : item.getName());
        // For example, an item named srv01 with value "disk offline" fills the text key with srv01
        // and then the value, in that order.
        setL7Description("notification.error214.text", item == null ? null : item.getName(), value);
    }
}
