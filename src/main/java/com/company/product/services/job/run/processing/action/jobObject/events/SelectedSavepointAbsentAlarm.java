/*
 * Builds a persistent job alarm for a savepoint, selected by vid and name, that is absent, and
 * ties it to the job and to the item being processed.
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
 * Job event "selected.savepoint.absent". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "9A39DEA0962C516382A8A9B977924DEE",
        id = "selected.savepoint.absent",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class SelectedSavepointAbsentAlarm extends AbstractJobEvent {

    // Any of job, item and descriptor may be null, while the savepoint vid and name are passed
    // through as given, null included.
    public SelectedSavepointAbsentAlarm(Job job, String savepointVid, String savepointName, Identifiable item, boolean recovery, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Only the item is related; the savepoint is named by its vid in the texts but is not
        // linked.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.selected.savepoint.absent.title", savepointVid, savepointName);
        // The recovery flag goes into the description as a plain boolean argument, after the item
        // name and before the descriptor's source object.
        setL7Description("notification.selected.savepoint.absent.text", savepointVid, savepointName, item == null ? null : item.getName(), recovery, descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
