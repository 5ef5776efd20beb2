/*
 * Builds the non-transient job event error155 for an item and a BackupRepository. The constructor
 * records the job id and links the item and repository vids. It titles the event with the item
 * name and fills the description with the item and repository names, the support email from the
 * branding resolver, and the descriptor's source object. Null inputs are skipped rather than
 * dereferenced.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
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
 * Job event "error155". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "A24589C4612E594FBE0D5D14ACC1B4EB",
        id = "error155",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError155 extends AbstractJobEvent {

    public EventError155(Job job, Identifiable item, BackupRepository repository, BrandingResolver brandingResolver, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), repository == null ? null : InventoryTypeService.toVid(repository));
        setL7Title("notification.error155.title", item == null ? null : item.getName());
        // The support email is looked up at construction time, so the description carries whatever
        // the resolver returns now; with no resolver the slot is null. Keep the four arguments in
        // the order the text for this key expects.
        setL7Description("notification.error155.text", item == null ? null : item.getName(), repository == null ? null : repository.getName(), brandingResolver == null ? null : brandingResolver.getProductSupportEmail(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
