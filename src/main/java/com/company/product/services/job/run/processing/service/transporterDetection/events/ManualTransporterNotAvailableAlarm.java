/*
 * Builds a non-transient job event saying that a transporter set by hand is not available. The
 * event supports the INFO, WARNING and ERROR severities. It names only the site recovery action
 * and the transporter; unlike the other alarms here, it takes no item or descriptor.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Job event "joex121". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "6A7C2A2547AB5114AF60240E47E84905",
        id = "joex121",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class ManualTransporterNotAvailableAlarm extends AbstractJobEvent {

    // Null arguments are passed on as nulls, and a null job leaves the job info unset.
    public ManualTransporterNotAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterHost transporter) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Two vids, in a fixed order: site recovery action, then transporter.
        setRelatedVids(siteRecoveryAction == null ? null : InventoryTypeService.toVid(siteRecoveryAction), transporter == null ? null : InventoryTypeService.toVid(transporter));
        // The title names only the action.
        setL7Title("notification.joex121.title", siteRecoveryAction == null ? null : siteRecoveryAction.getName());
        // The description arguments are the action name, then the transporter name.
        setL7Description("notification.joex121.text", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), transporter == null ? null : transporter.getName());
    }
}
