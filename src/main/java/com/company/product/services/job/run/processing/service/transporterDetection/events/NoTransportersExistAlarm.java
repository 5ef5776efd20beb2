/*
 * Builds the persisted job alarm joex17 from a job and a site recovery action, both optional. The
 * job is linked by id as job info. The action becomes the single related vid and the only text
 * argument, in both the title and the description.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Job event "joex17". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "1CD01096485A5D4881EA6091465E07D5",
        id = "joex17",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransportersExistAlarm extends AbstractJobEvent {

    // Neither argument is required, since each is checked for null before it is read.
    public NoTransportersExistAlarm(Job job, SiteRecoveryAction siteRecoveryAction) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Without an action, a single null vid is passed, not an empty vid list.
        setRelatedVids(siteRecoveryAction == null ? null : InventoryTypeService.toVid(siteRecoveryAction));
        setL7Title("notification.joex17.title", siteRecoveryAction == null ? null : siteRecoveryAction.getName());
        // The description takes the same single argument as the title: the action name, or null.
        setL7Description("notification.joex17.text", siteRecoveryAction == null ? null : siteRecoveryAction.getName());
    }
}
