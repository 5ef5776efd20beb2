/*
 * Builds the lasting job event that marks the start of a site recovery action, tagged with the job
 * and linked to the action. The constructor sets everything through the inherited setters.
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
 * Job event "site.recovery.action.processing.started". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "3AC87EE8D1E2595CA5A0CE972411A739",
        id = "site.recovery.action.processing.started",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class SiteRecoveryActionProcessingStartedEvent extends AbstractJobEvent {

    // Either argument may be null. Nothing here throws on null; a missing job leaves the job info
    // unset and a missing action leaves the vid and name null.
    public SiteRecoveryActionProcessingStartedEvent(Job job, SiteRecoveryAction action) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(action == null ? null : InventoryTypeService.toVid(action));
        // Title and text take the same single argument, the action's name, so both carry null for
        // a missing action.
        setL7Title("event.site.recovery.action.processing.started.title", action == null ? null : action.getName());
        setL7Description("event.site.recovery.action.processing.started.text", action == null ? null : action.getName());
    }
}
