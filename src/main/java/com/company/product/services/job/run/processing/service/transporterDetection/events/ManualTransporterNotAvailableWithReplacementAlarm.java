/*
 * Builds the persisted job alarm joex120, which may be raised as INFO, WARNING or ERROR, from a
 * job, a site recovery action, a transporter and the replacement for that transporter. The
 * constructor holds all the logic. It links the job by id, relates the three inventory items by
 * vid, and passes their names as arguments to the localized title and description.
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
 * Job event "joex120". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "74F2C9DBF1AE543BA2A1C21BEFE2AAA2",
        id = "joex120",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class ManualTransporterNotAvailableWithReplacementAlarm extends AbstractJobEvent {

    // Every argument is optional. Each one is null-checked before it is read, so a missing item
    // becomes a null vid or a null name rather than an exception.
    public ManualTransporterNotAvailableWithReplacementAlarm(Job job, SiteRecoveryAction siteRecoveryAction, TransporterHost transporter, TransporterHost replacementTransporter) {
        if (job != null) {
            // The job info carries only the job id. A null job leaves the alarm with no job info.
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The vids go in a fixed order: action, transporter, replacement. A null item leaves a
        // null in its slot, so the other positions do not shift.
        setRelatedVids(siteRecoveryAction == null ? null : InventoryTypeService.toVid(siteRecoveryAction), transporter == null ? null : InventoryTypeService.toVid(transporter), replacementTransporter == null ? null : InventoryTypeService.toVid(replacementTransporter));
        setL7Title("notification.joex120.title", siteRecoveryAction == null ? null : siteRecoveryAction.getName());
        // The description gets the names of the action, the transporter and the replacement, in
        // that order, while the title names the action alone.
        setL7Description("notification.joex120.text", siteRecoveryAction == null ? null : siteRecoveryAction.getName(), transporter == null ? null : transporter.getName(), replacementTransporter == null ? null : replacementTransporter.getName());
    }
}
