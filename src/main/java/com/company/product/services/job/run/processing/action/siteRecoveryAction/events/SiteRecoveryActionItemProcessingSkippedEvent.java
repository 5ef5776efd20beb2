/*
 * Builds a job event for one action item, linking the action, the action object and the replica
 * VM, entirely in its constructor. Every argument may be null.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

/**
 * Job event "site.recovery.action.item.processing.skipped". Its texts are the localized keys of the id; the related vids link it to the
 * items it names.
 */
@EventObject(
        uuid = "C04A6BA697A55E18A02883F2FDF69733",
        id = "site.recovery.action.item.processing.skipped",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class SiteRecoveryActionItemProcessingSkippedEvent extends AbstractJobEvent {

    // A null job leaves job info unset. Any other null argument gives a null vid or name in its
    // position instead of an exception.
    public SiteRecoveryActionItemProcessingSkippedEvent(Job job, SiteRecoveryAction action, SourceObject actionObject, Identifiable replicaVm) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The vids are related in the fixed order action, action object, replica VM. The title
        // takes the first two names and the description all three, passed positionally, so
        // reordering changes what each position receives.
        setRelatedVids(action == null ? null : InventoryTypeService.toVid(action), actionObject == null ? null : InventoryTypeService.toVid(actionObject), replicaVm == null ? null : InventoryTypeService.toVid(replicaVm));
        setL7Title("event.site.recovery.action.item.processing.skipped.title", action == null ? null : action.getName(), actionObject == null ? null : actionObject.getName());
        setL7Description("event.site.recovery.action.item.processing.skipped.text", action == null ? null : action.getName(), actionObject == null ? null : actionObject.getName(), replicaVm == null ? null : replicaVm.getName());
    }
}
