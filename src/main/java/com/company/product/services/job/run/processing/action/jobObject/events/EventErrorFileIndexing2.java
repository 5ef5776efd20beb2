/*
 * Creates the "error.file.indexing2" event, built like the first indexing event but under its own
 * id and keys. It sets job info from the job id and the item's vid as the only related vid. The
 * description ends with whatever getReason returns for the supplied reason.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Job event "error.file.indexing2". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "09B6D87A520A565592C7D5A4BB2B7C4C",
        id = "error.file.indexing2",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventErrorFileIndexing2 extends AbstractJobEvent {

    // The title receives just the item name, and the description receives (item name, source
    // object, getReason(reason)). A null job, item or descriptor never throws here; each one only
    // leaves its step unset or its argument null. The reason is passed to getReason without any
    // check of its own.
    public EventErrorFileIndexing2(Job job, Identifiable item, JobTypeDescriptor descriptor, String reason) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.error.file.indexing2.title", item == null ? null : item.getName());
        setL7Description("notification.error.file.indexing2.text", item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false), getReason(reason));
    }
}
