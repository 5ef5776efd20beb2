/*
 * Builds the lasting job event that records how a condition check of a site recovery action came
 * out. It carries the boolean result, the action type, the checking action and the action it
 * targets. The constructor does all the work through the inherited setters.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;

/**
 * Job event "site.recovery.check.condition.action.evaluated". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "7E9F1BA38D8852B6B41C23C0AD30574E",
        id = "site.recovery.check.condition.action.evaluated",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class SiteRecoveryCheckConditionActionEvaluatedEvent extends AbstractJobEvent {

    // Any object argument may be null; its vid and name then stay null instead of causing an
    // exception.
    public SiteRecoveryCheckConditionActionEvaluatedEvent(Job job, boolean result, SiteRecoveryCheckConditionActionDetails.ACTION_TYPE actionType, SiteRecoveryAction action, SiteRecoveryAction targetAction) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // Two vids in a fixed order: the checking action first, the target action second.
        setRelatedVids(action == null ? null : InventoryTypeService.toVid(action), targetAction == null ? null : InventoryTypeService.toVid(targetAction));
        setL7Title("event.site.recovery.check.condition.action.evaluated.title", action == null ? null : action.getName(), targetAction == null ? null : targetAction.getName());
        // The result goes in as a boolean, not as text. String.valueOf turns a null action type
        // into the string "null", not a null argument.
        setL7Description("event.site.recovery.check.condition.action.evaluated.text", result, String.valueOf(actionType), action == null ? null : action.getName(), targetAction == null ? null : targetAction.getName());
    }
}
