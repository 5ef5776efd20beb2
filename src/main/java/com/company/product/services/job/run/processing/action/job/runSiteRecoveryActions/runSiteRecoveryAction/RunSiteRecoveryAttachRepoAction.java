/*
 * Attaches the action's backup repository as a single tracked item. The repository is looked up by
 * the vid in the action's details, one item execution is created for it, and the item's progress
 * feeds a ProgressCalculator built over that one repository id. The item ends as stopped,
 * succeeded or failed. The response is then built from the recorded item results rather than from
 * anything the attach call returns.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAttachDetachRepoActionDetails;
import com.company.product.services.job.run.jobRunner.SiteRecoveryTestCleanupInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.progress.ProgressCalculator;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Attaches the repository of the action. A repository that is already attached is left as it is.
 * In a test run the repository is detached again by the test cleanup.
 */
@Component
public class RunSiteRecoveryAttachRepoAction extends AbstractRunSiteRecoveryAction {

    @Autowired
    private BackupService backupService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAttachDetachRepoActionDetails details = request.getSiteRecoveryActionWithDetails().getSiteRecoveryAttachDetachRepoActionDetails();
        String brVid = details.getRepositoryVid();
        // Any exception from this lookup happens outside the try below, so it leaves run as an
        // exception instead of being recorded as a failed item.
        BackupRepository br = InventoryUtils.getExisting(gr, brVid);

        ProgressListener actionExecutionPl = createActionExecutionProgressListener(request);
        // The calculator is given only this repository's id, so the action's progress is computed
        // from this one item.
        ProgressCalculator progressCalculator = new ProgressCalculator(Collections.singletonList(br.getId()), actionExecutionPl);
        SiteRecoveryActionItemExecution itemExecution = createSiteRecoveryActionItemExecution(request.getSiteRecoveryActionExecution(),
                brVid, br.getName());
        ProgressListener itemPl = createActionItemExecutionProgressListener(br.getId(), itemExecution, progressCalculator);
        try {
            // A stop request is checked before the repository is touched. It is reported on the
            // item as stopped, not as a failure.
            if (isStopped(request)) {
                reportStopped(itemExecution, itemPl);
            } else if (br.isOnline()) {
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.br.already.attached", br.getName());
                reportSucceeded(itemExecution, itemPl);
            } else {
                alerter.l7info("services.jobrunner.job.action.site.recovery.action.br.attach", br.getName());
                AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
                attachRequest.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                backupService.attach(attachRequest);
                SiteRecoveryTestCleanupInfo cleanupInfo = request.getJobRunContext().getSiteRecoveryTestCleanupInfo();
                // The detach is recorded only after attach returns, so a repository whose attach
                // threw is never queued for detach. Outside a run that carries test cleanup info,
                // nothing is recorded.
                if (cleanupInfo != null) {
                    cleanupInfo.accountBrDetach(brVid);
                }
                reportSucceeded(itemExecution, itemPl);
            }
        } catch (Exception e) {
            // Failures are logged and recorded on the item, and run still returns normally through
            // the item results.
            alerter.error(e);
            reportFailed(itemExecution, itemPl);
        }
        return handleActionItemResults(request);
    }
}
