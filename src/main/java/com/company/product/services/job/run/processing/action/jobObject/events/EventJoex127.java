/*
 * Builds the joex127 job event from a site recovery action, a transporter, a replacement
 * transporter, an item and a job type descriptor. It sets the job's id, links the four inventory
 * objects by vid, and fills the title and description from the joex127 keys. The title names the
 * action and the item, while the description lists every value. Each input is null-checked before
 * it is used.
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
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "joex127". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "CC0E1203F76353E7B5CE6E42A7CFCBAE",
        id = "joex127",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class EventJoex127 extends AbstractJobEvent {

    public EventJoex127(Job job, SiteRecoveryAction siteRecoveryAction, TransporterHost transporter, TransporterHost replacementTransporter, Identifiable item, JobTypeDescriptor descriptor) {
        // A null job skips this step, so the event carries no job info from here.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The vids go by position: action, transporter, replacement transporter, item. A null
        // input takes its slot as null, so four values are always passed.
        setRelatedVids(siteRecoveryAction == null ? null : InventoryTypeService.toVid(siteRecoveryAction), transporter == null ? null : InventoryTypeService.toVid(transporter), replacementTransporter == null ? null : InventoryTypeService.toVid(replacementTransporter), item == null ? null : InventoryTypeService.toVid(item));
        setL7Title("notification.joex127.title", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), item == null ? null : item.getName());
        // There are five values in this order: action, transporter and replacement transporter
        // names, then item name, then descriptor.getSourceObject(false). For example, with no
        // replacement the third value is null.
        setL7Description("notification.joex127.text", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), transporter == null ? null : transporter.getName(), replacementTransporter == null ? null : replacementTransporter.getName(), item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
