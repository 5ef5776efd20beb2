/*
 * Builds a job event about one item in its constructor, setting job info from the job's id, the
 * related vid from the item, a title with the item name and a description with the item name, the
 * caller's value and the product name.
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
 * Job event error285: (a warning) some entries of the item were skipped; the value says how many.
 */
@EventObject(
        uuid = "4B1FE48642754471810593BCE1CF43CA",
        id = "error285",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError285 extends AbstractJobEvent {

    // The value is a String, so any count arrives already formatted; with both item and
    // brandingResolver null, the description receives (null, value, null).
    public EventError285(Job job, Identifiable item, String value, BrandingResolver brandingResolver) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error285.title", item == null ? null : item.getName());
        setL7Description("notification.error285.text", item == null ? null : item.getName(), value, brandingResolver == null ? null : brandingResolver.getProductName());
    }
}
