/*
 * Builds a job event about one site recovery action and a reason entirely in its constructor.
 * Every argument may be null.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

/**
 * Job event "sr19". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "372E9EAB111056C992CCCEB42711E0B2",
        id = "sr19",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class AlarmSr19 extends AbstractJobEvent {

    // A null job leaves job info unset, and a null action gives a null vid and null names in the
    // texts instead of an exception.
    public AlarmSr19(Job job, SiteRecoveryAction action, String reason) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(action == null ? null : InventoryTypeService.toVid(action));
        setL7Title("notification.sr19.title", action == null ? null : action.getName());
        // The reason passes through the inherited getReason before it reaches the description, as
        // the argument after the action name.
        setL7Description("notification.sr19.text", action == null ? null : action.getName(), getReason(reason));
    }
}
