/*
 * Builds a job event about one item in its constructor, linking it to the job's id and the item's
 * vid and setting a title by item name; the description gets four arguments: the item name, the
 * caller's value, the product name and the descriptor's getSourceObject(false) result.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event error287: (a warning) the service throttled the requests for the item; the value says for how long.
 */
@EventObject(
        uuid = "8C3E2FEBE62D4FB7B1DA5B9041AF220D",
        id = "error287",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError287 extends AbstractJobEvent {

    // The descriptor comes last in the signature and last in the description; a null descriptor or
    // brandingResolver leaves just that argument null, for example (item name, value, null, null)
    // when both are absent.
    public EventError287(Job job, Identifiable item, String value, BrandingResolver brandingResolver, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error287.title", item == null ? null : item.getName());
        setL7Description("notification.error287.text", item == null ? null : item.getName(), value, brandingResolver == null ? null : brandingResolver.getProductName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
