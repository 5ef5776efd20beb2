/*
 * Builds the error36 job notification naming an item and a host. The two are linked by vid in that
 * order, and both names go into the title. The description repeats the two names and appends the
 * descriptor's source object. Every value is stored through setters inherited from
 * AbstractJobEvent.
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
 * Job event "error36". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "5DFEA49413355102A16795D885B34A8A",
        id = "error36",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError36 extends AbstractJobEvent {

    public EventError36(Job job, Identifiable item, Identifiable host, JobTypeDescriptor descriptor) {
        // The job info is only filled when a job is supplied.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // A missing item or host becomes a null entry in the related vids. The order stays item
        // first, host second.
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item), host == null ? null : InventoryTypeService.toVid(host));
        setL7Title("notification.error36.title", item == null ? null : item.getName(), host == null ? null : host.getName());
        // Argument order is item name, host name, then source object; a null descriptor leaves the
        // last one null.
        setL7Description("notification.error36.text", item == null ? null : item.getName(), host == null ? null : host.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
