/*
 * Builds the sr10 alarm in its constructor. It sets job info and the action's vid, a title with
 * the action name, and a description with that name and the verdict count. The verdicts are then
 * serialized as UTF-8 custom info.
 */
package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.utils.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Site recovery alarm "sr10": items of the action failed. The failed items and their reasons are
 * kept as custom info for the alarm's details.
 */
@EventObject(
        uuid = "A4257F2FB3BF5225BA6223CBBE2C3C59",
        id = "sr10",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class AlarmSr10 extends AbstractSiteRecoveryMoreLinkEvent {

    // siteRecoveryAction and verdicts are used without null checks, so both must be non-null; only
    // job and descriptor may be null. With three verdicts, the description receives 3.
    public AlarmSr10(Job job, SiteRecoveryAction siteRecoveryAction, List<RunSiteRecoveryActionResponse.Verdict> verdicts, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(InventoryTypeService.toVid(siteRecoveryAction));
        setL7Title("notification.sr10.title", siteRecoveryAction.getName());
        setL7Description("notification.sr10.text", siteRecoveryAction.getName(), verdicts.size());
        // The field keeps the caller's list, but the custom info is serialized here, so it is a
        // snapshot. A null descriptor falls back to JOB_TYPE as the label.
        this.verdicts = verdicts;
        setCustomInfo(RenderingUtils.serialize(new Custom(verdicts, descriptor == null ? JOB_TYPE : descriptor.getSourceObject(true))).getBytes(StandardCharsets.UTF_8));
    }
}
