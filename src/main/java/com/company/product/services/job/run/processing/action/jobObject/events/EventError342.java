/*
 * Builds a critical job event that links a source item and a repository and whose description
 * carries a sales contact address from the branding resolver. The title arguments follow the job
 * type pattern. The title and text keys include an "fr" segment, which the other events here do
 * not.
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

@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D69342", id = "error342", isCritical = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError342 extends AbstractJobEvent {

    public EventError342(final Job job, final Identifiable source,
            final BackupRepository repository, JobTypeDescriptor sourceObject,
            final BrandingResolver brandingResolver) {
        // The address is read from brandingResolver once, during construction, so the event keeps
        // the value returned at that moment.
        final String saleEmail = brandingResolver.getProductSalesEmail();
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(source), InventoryTypeService.toVid(repository));
        setL7Title("notification.error342.fr.title",
                sourceObject.getName(true),
                source.getName(),
                sourceObject.getSourceObject(false));
        // The sales address is the only description argument; the repository is linked as a
        // related item but is not named in the text.
        setL7Description("notification.error342.fr.text", saleEmail);
    }
}
