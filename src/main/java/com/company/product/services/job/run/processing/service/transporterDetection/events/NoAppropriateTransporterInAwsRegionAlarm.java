/*
 * Builds the persisted job alarm joex133 for an item and an AWS region, with the job linked by id.
 * Both objects become related vids and name arguments of the localized texts. Every argument may
 * be null, and a null one yields a null vid or a null text argument instead of an exception.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "joex133". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "DA92D37D2DD756BD9E3CFF2EEC93B3D4",
        id = "joex133",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoAppropriateTransporterInAwsRegionAlarm extends AbstractJobEvent {

    public NoAppropriateTransporterInAwsRegionAlarm(Job job, Identifiable item, Identifiable region, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The item vid comes first and the region vid second. A null one stays in its slot as
        // null.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), region == null ? null : InventoryTypeService.toVid(region));
        setL7Title("notification.joex133.title", item == null ? null : item.getName(), region == null ? null : region.getName());
        // The description gets a third argument, descriptor.getSourceObject(false), which is
        // passed only when a descriptor is given. The title carries just the two names.
        setL7Description("notification.joex133.text", item == null ? null : item.getName(), region == null ? null : region.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
