/*
 * Builds a job event about one item entirely in its constructor: it links the event to the job's
 * id, relates it to the item's vid, and sets a title and description by message key, passing the
 * item name, the two caller values and the product name as arguments.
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
 * Job event error272: (a warning) an entry of the item was skipped; the two values name the entry and the reason.
 */
@EventObject(
        uuid = "1FC3857F3B454C38BD816E4D35251330",
        id = "error272",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError272 extends AbstractJobEvent {

    // Each argument may be null and is checked before use; for example, a null brandingResolver
    // still sets the description, with the arguments (item name, value1, value2, null).
    public EventError272(Job job, Identifiable item, String value1, String value2, BrandingResolver brandingResolver) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error272.title", item == null ? null : item.getName());
        setL7Description("notification.error272.text", item == null ? null : item.getName(), value1, value2, brandingResolver == null ? null : brandingResolver.getProductName());
    }
}
