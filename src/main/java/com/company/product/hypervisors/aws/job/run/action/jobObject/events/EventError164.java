/*
 * Declares a persistent job event that ties an inventory item to a transporter host, with a
 * reason, a source object from a job type descriptor and a help link. Its annotation allows info,
 * warning and error severities.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "error164" that the AWS plugin reports. Its texts are the localized keys of the id; the
 * related vids link it to the item it names.
 */
@EventObject(
        uuid = "3F5E3735CBFB4B9EBC6E17022077DFEB",
        id = "error164",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventError164 extends AbstractJobEvent {

    // Each argument may be null. A missing job, item, transporter or descriptor only leaves its
    // own value unset; reason and learnMoreLink pass through as given.
    public EventError164(Job job, Identifiable item, TransporterHost transporter, String reason, String learnMoreLink, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(item == null ? null : InventoryTypeService.toVid(item));
        // Only the item name goes into the title; the transporter appears only in the description.
        setL7Title("notification.error164.title", item == null ? null : item.getName());
        // The description takes five arguments in this order: item name, transporter name, reason,
        // source object from getSourceObject(false), and learnMoreLink last.
        setL7Description("notification.error164.text", item == null ? null : item.getName(), transporter == null ? null : transporter.getName(), reason, descriptor == null ? null : descriptor.getSourceObject(false), learnMoreLink);
    }
}
