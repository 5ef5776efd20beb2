/*
 * Builds a job event about one item in its constructor: job info from the job's id, the related
 * vid from the item, and a title and description by message key; the description takes the item
 * name, the caller's value and the product name.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error279: the item failed; the value is the reason the service gave.
 */
@EventObject(
        uuid = "6747694EA36D4B72824F5A70D344C556",
        id = "error279",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError279 extends AbstractJobEvent {

    // The value is passed through as given, without a null check of its own; only job, item and
    // brandingResolver are tested before their methods are called.
    public EventError279(Job job, Identifiable item, String value, BrandingResolver brandingResolver) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error279.title", item == null ? null : item.getName());
        setL7Description("notification.error279.text", item == null ? null : item.getName(), value, brandingResolver == null ? null : brandingResolver.getProductName());
    }
}
