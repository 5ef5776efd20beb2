/*
 * Builds a job event about one item in its constructor, tying it to the job's id and the item's
 * vid, and setting a title from the item name and a description from the item name, the caller's
 * value and the product name.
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
 * Job event error275: (a warning) the item was partly processed; the value names what was skipped.
 */
@EventObject(
        uuid = "9804FFC2AC2940B59F87DE19F1AF54B2",
        id = "error275",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError275 extends AbstractJobEvent {

    // Every parameter may be null: a null job leaves job info unset, and a null item or
    // brandingResolver turns the matching title or description argument into null.
    public EventError275(Job job, Identifiable item, String value, BrandingResolver brandingResolver) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error275.title", item == null ? null : item.getName());
        setL7Description("notification.error275.text", item == null ? null : item.getName(), value, brandingResolver == null ? null : brandingResolver.getProductName());
    }
}
