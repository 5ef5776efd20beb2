/*
 * Checks an Office 365 backup job's source object during integrity checks. The entry point accepts
 * only BACKUP jobs: it passes the request through updateSourceItem, runs the backup check, and
 * hands both results to postprocessCheckResponse. The backup check acts only on SharePoint sites.
 * It walks the top-level site and its subsites, raises alarms for subsites that will become newly
 * mapped, reports mappings left unmatched as removed, and fails a job run that would back up no
 * site. Mailbox items are judged valid by guest status, license and mailbox type, and alarms
 * explain a rejection.
 */
package com.company.product.hypervisors.office365.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.NotSupportedGuestMailboxAlarm;
import com.company.product.services.ict.events.SharePointNewSubSiteAddedAlarm;
import com.company.product.services.ict.events.UnlicensedItemAlarm;
import com.company.product.services.ict.events.VmMappingsRemovedEvent;
import com.company.product.services.ict.events.VmNoMappedDisksRunAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("Office365CollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Supplies the subsites found under a given top-level site.
     */
    @Autowired SharePointService sharePointService;

    @Override protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Any failure, including the FeatureNotSupportedException thrown below for non-job parents
        // or non-backup job types, leaves as an IctServiceException wrapping it.
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();

            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();

            if (sourceObjectParent instanceof Job) {
                Job job = (Job)sourceObjectParent;
                switch (job.getType()) {
                    case BACKUP:
                        // The updateSourceItem result goes first in the list and the backup check
                        // result second; both checks write into the same response, which is then
                        // post-processed.
                        CheckResult checkResult = updateSourceItem(toCheckRequest(request), response);
                        List<CheckResult> checkResultList = CollectionUtils.arl(
                                checkResult,
                                this.checkBackup(
                                        reason,
                                        activity,
                                        response,
                                        sourceObject,
                                        sourceObjectParent
                                )
                        );
                        postprocessCheckResponse(response, checkResultList);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
            } else {
                throw new FeatureNotSupportedException();
            }

            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override protected Class<? extends Enum> getValidTypeClass() {
        return Office365Constants.TYPE.class;
    }

    @Override protected CheckResult checkBackup(
            IctService.REASON reason,
            EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response,
            SourceObject sourceObject,
            Identifiable sourceObjectParent) throws Exception {
        // Both stay NEUTRAL for any source item that is not a SharePoint site, so mailboxes,
        // drives and teams pass this check without changing the run decision.
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        SourceItem si = (SourceItem) InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (si instanceof SharePoint) {
            Options options = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);
            if (si == null) {
                alerter.l7error(options, "services.job.ict.si.inaccessible3", new Object[]{sourceObject.getSourceVid()});
                run = RunIctOnSourceObjectResponse.RUN.SKIP;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            } else {
                // Entries still left in this map after the mapping check belong to sites that were
                // not matched, and they are reported as removed mappings.
                Map<String, ComponentMapping> mappingsToRemove = sourceObject.getComponentVidToMapping();
                CheckResult checkResult = checkComponentMappings(job, sourceObject, (SharePoint)si, activity, reason, mappingsToRemove, response);
                // A NEUTRAL run from the mapping check keeps the defaults; any other run brings
                // its retry value along with it.
                if (checkResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                    run = checkResult.getRun();
                    retry = checkResult.getRetry();
                }
                if (!mappingsToRemove.isEmpty()) {
                    response.addToModification(new VmMappingsRemovedEvent(mappingsToRemove.values()));
                }
            }
        }

        return new CheckResult(run, retry);
    }

    /**
     * Returns FAIL with retry PROHIBITED only when the check is for a job run and no site ends up
     * with an unskipped or newly planned mapping; otherwise both values stay NEUTRAL. As a side
     * effect, it removes each visited site's entry from mappingsToRemove.
     */
    private CheckResult checkComponentMappings(
            Identifiable sourceObjectParent,
            SourceObject sourceObject,
            SharePoint topLevelSite,
            EventConstants.ACTIVITY activity,
            IctService.REASON reason,
            Map<String, ComponentMapping> mappingsToRemove,
            RunIctOnSourceObjectResponse response
    ) throws Exception {
        boolean topLevelSiteAccessible = topLevelSite.isAccessible();
        boolean hasValidSiteMappings = false;
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        Map<String, ComponentMapping> currentMappings = sourceObject.getComponentVidToMapping();
        List<SharePoint> plannedToAddList = new ArrayList<>();
        List<SharePoint> siteCheckList = sharePointService.getByTopLevelSite(topLevelSite);
        siteCheckList.add(topLevelSite); // the top-level site itself is checked too
        for (SharePoint siteCheck : siteCheckList) {
            // While the top-level site is accessible, sites marked not found are skipped and their
            // mappings stay in mappingsToRemove; if the top-level site is inaccessible, every site
            // is examined.
            if (topLevelSiteAccessible && siteCheck.getCondition().isNotFound()) {
                continue;
            }
            // check which subsites are going to appear after ICT
            ComponentMapping mapping = mappingsToRemove.remove(InventoryTypeService.toVid(siteCheck));
            // An unmapped site is planned for addition only if it is accessible and its parent is
            // already planned or has an unskipped mapping. For example, with parent A mapped and
            // unskipped, a new accessible subsite B under A is planned and alarmed, and a
            // grandchild C under B is also planned if B was visited before C.
            if (mapping == null) {
                SharePoint parentSite = siteCheck.getParentSite();
                if (parentSite == null) {
                    continue;
                }
                ComponentMapping parentSiteMapping = currentMappings.get(InventoryTypeService.toVid(parentSite));
                if (plannedToAddList.contains(parentSite) || (parentSiteMapping != null && !parentSiteMapping.isSkipped())) {
                    if (siteCheck.isAccessible()) {
                        plannedToAddList.add(siteCheck);
                        response.addToModification(new SharePointNewSubSiteAddedAlarm(job, siteCheck, parentSite));
                        hasValidSiteMappings = true;
                    }
                }
            }
            // A matched mapping counts toward a valid backup only if it is not skipped, but even a
            // skipped one has been taken out of mappingsToRemove, so it is not reported as
            // removed.
            if (mapping != null && !mapping.isSkipped()) {
                hasValidSiteMappings = true;
            }
        }
        // Checks for other reasons never fail here; only a job run with no valid site raises the
        // no-mapped-disks alarm, described with the Office 365 rendering keys for the source VID.
        if (IctService.REASON.JOB_RUN.equals(reason) && !hasValidSiteMappings) {
            alerter.alarmError(EventConstants.SOURCE.ICT, new VmNoMappedDisksRunAlarm(job,
                    topLevelSite,
                    eventRenderingService.describe(activity, CommonConstants.HvType.OFFICE365, sourceObject.getSourceVid())
            ));
            run = RunIctOnSourceObjectResponse.RUN.FAIL;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        }

        return new CheckResult(run, retry);
    }

    @Override protected void showInvalidSourceItemAlarm(SourceItem sourceItem, Job job, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        // Both alarms can fire for the same mailbox, so an unlicensed guest gets one of each;
        // items that are not mailboxes raise nothing.
        if (sourceItem != null && sourceItem instanceof ExchangeMailbox) {
            ExchangeMailbox mb = (ExchangeMailbox)sourceItem;
            if (mb.getUserType() == ExchangeMailbox.USER_TYPE.GUEST) {
                alerter.alarmError(EventConstants.SOURCE.ICT, new NotSupportedGuestMailboxAlarm(job, sourceItem, eventRenderingService.describe(activity, hvType)));
            }
            if (!mb.isHasLicense()) {
                alerter.alarmError(EventConstants.SOURCE.ICT, new UnlicensedItemAlarm(job, sourceItem, eventRenderingService.describe(activity, hvType)));
            }
        }

    }

    @Override protected boolean isSourceItemValid(SourceItem sourceItem) {
        if (sourceItem != null && sourceItem instanceof ExchangeMailbox) {
            ExchangeMailbox mb = (ExchangeMailbox)sourceItem;
            // Java binds && before ||, so a shared mailbox is valid whatever its user type and
            // license; any other mailbox must be licensed and not a guest. For example, an
            // unlicensed non-shared member mailbox is invalid, while an unlicensed guest shared
            // mailbox is valid; null and non-mailbox items fall through as valid.
            return mb.getUserType() != ExchangeMailbox.USER_TYPE.GUEST && mb.isHasLicense() || Objects.equals(mb.getMailboxType(), ExchangeMailbox.MAILBOX_TYPE.SHARED);
        }
        return true;
    }

}
