/*
 * Builds the lasting job event that reports a whole site recovery action as failed, with its
 * reason and the time spent. The constructor sets everything through the inherited setters.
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
 * Job event "site.recovery.action.processing.failed". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "0AA9F996469451DAA7B965F7BFCD269A",
        id = "site.recovery.action.processing.failed",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class SiteRecoveryActionProcessingFailedEvent extends AbstractJobEvent {

    // Any argument may be null. A null job leaves the job info unset and a null action leaves the
    // vid and name null; neither throws.
    public SiteRecoveryActionProcessingFailedEvent(Job job, SiteRecoveryAction action, String reason, int secondsSpent) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Only the action is linked; unlike the item event, no item or replica vid is attached.
        setRelatedVids(action == null ? null : InventoryTypeService.toVid(action));
        setL7Title("event.site.recovery.action.processing.failed.title", action == null ? null : action.getName());
        // The reason passes through the inherited getReason before it reaches the text. The
        // seconds become milliseconds in long arithmetic, so 5 seconds gives 5000.
        setL7Description("event.site.recovery.action.processing.failed.text", action == null ? null : action.getName(), getReason(reason), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
