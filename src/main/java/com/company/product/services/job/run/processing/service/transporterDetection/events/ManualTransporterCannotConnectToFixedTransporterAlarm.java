/*
 * Builds a non-transient job event about a transporter set by hand that cannot connect to another
 * transporter for an item. The event supports the INFO, WARNING and ERROR severities. A null job
 * leaves the job info unset. Any other null argument becomes a null vid or a null text argument,
 * so no argument is dereferenced when null.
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
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "joex130". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "81C70DB762AD5051B952FB620C55DDBB",
        id = "joex130",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class ManualTransporterCannotConnectToFixedTransporterAlarm extends AbstractJobEvent {

    // transporter and otherTransporter keep their order in both the vids and the description, so
    // passing them swapped also swaps their names in the text.
    public ManualTransporterCannotConnectToFixedTransporterAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterHost transporter, TransporterHost otherTransporter, Identifiable item, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Four vids, in a fixed order: site recovery action, transporter, other transporter, item.
        setRelatedVids(siteRecoveryAction == null ? null : InventoryTypeService.toVid(siteRecoveryAction), transporter == null ? null : InventoryTypeService.toVid(transporter), otherTransporter == null ? null : InventoryTypeService.toVid(otherTransporter), item == null ? null : InventoryTypeService.toVid(item));
        // The title names only the action and the item, not either transporter.
        setL7Title("notification.joex130.title", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), item == null ? null : item.getName());
        // The description arguments are, in order: action name, transporter name, other
        // transporter name, item name, then the descriptor's getSourceObject(false).
        setL7Description("notification.joex130.text", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), transporter == null ? null : transporter.getName(), otherTransporter == null ? null : otherTransporter.getName(), item == null ? null : item.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
    }
}
