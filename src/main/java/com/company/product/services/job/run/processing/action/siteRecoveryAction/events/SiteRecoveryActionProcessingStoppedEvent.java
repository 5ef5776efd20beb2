/*
 * Builds the lasting job event that reports a site recovery action as stopped, with the time spent
 * on it. The constructor sets everything through the inherited setters.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.utils.RenderingUtils;

/**
 * Job event "site.recovery.action.processing.stopped". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "5B80137449935AA3AA177244352B36DB",
        id = "site.recovery.action.processing.stopped",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class SiteRecoveryActionProcessingStoppedEvent extends AbstractJobEvent {

    // Any argument may be null. A null job leaves the job info unset and a null action leaves the
    // vid and name null instead of throwing.
    public SiteRecoveryActionProcessingStoppedEvent(Job job, SiteRecoveryAction action, int secondsSpent) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Only the action is linked; no item vid is attached.
        setRelatedVids(action == null ? null : InventoryTypeService.toVid(action));
        setL7Title("event.site.recovery.action.processing.stopped.title", action == null ? null : action.getName());
        // The seconds become milliseconds in long arithmetic before formatting, so 120 seconds
        // gives 120000 and a large count can't overflow int.
        setL7Description("event.site.recovery.action.processing.stopped.text", action == null ? null : action.getName(), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
