/*
 * Builds the sr5 alarm in its constructor. It sets job info and the action's vid, a title with the
 * action name, and a description with that name and the verdict count. The verdicts are serialized
 * as UTF-8 custom info with the fixed label "VM".
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.utils.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Site recovery alarm "sr5": items of the action failed. The failed items and their reasons are
 * kept as custom info for the alarm's details.
 */
@EventObject(
        uuid = "106DA423365F56AF86DB05B8C6CACD60",
        id = "sr5",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class AlarmSr5 extends AbstractSiteRecoveryMoreLinkEvent {

    // siteRecoveryAction and verdicts are used without null checks, so both must be non-null; only
    // job may be null. One verdict puts 1 into the description.
    public AlarmSr5(Job job, SiteRecoveryAction siteRecoveryAction, List<RunSiteRecoveryActionResponse.Verdict> verdicts) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(InventoryTypeService.toVid(siteRecoveryAction));
        setL7Title("notification.sr5.title", siteRecoveryAction.getName());
        setL7Description("notification.sr5.text", siteRecoveryAction.getName(), verdicts.size());
        // The field keeps the caller's list, while the custom info is serialized now, so later
        // changes to the list do not reach it.
        this.verdicts = verdicts;
        setCustomInfo(RenderingUtils.serialize(new Custom(verdicts, "VM")).getBytes(StandardCharsets.UTF_8));
    }
}
