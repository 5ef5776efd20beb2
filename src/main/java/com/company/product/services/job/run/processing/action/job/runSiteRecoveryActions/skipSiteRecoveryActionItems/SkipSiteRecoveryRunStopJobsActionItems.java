/*
 * Spring component that skips the jobs listed in the action's run/stop-jobs details one at a time
 * through the inherited skipItem, passing each job's vid, name and index. Unlike the sibling
 * variants, it does not use skipActionObjects.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryRunStopJobActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.SkipSiteRecoveryActionItemsRequest;

import org.springframework.stereotype.Component;

/**
 * Marks the jobs of a run or stop jobs action as skipped.
 */
@Component
public class SkipSiteRecoveryRunStopJobsActionItems extends AbstractSkipSiteRecoveryActionItems {

    @Override
    public void run(SkipSiteRecoveryActionItemsRequest request) throws Exception {
        SiteRecoveryRunStopJobActionDetails details = request.getSiteRecoveryActionWithDetails().getSiteRecoveryRunStopJobActionDetails();
        // An action without run/stop-jobs details has nothing to skip, so the method returns
        // without calling skipItem.
        if (details == null) {
            return;
        }
        // The index starts at 0 and follows the order getJobs returns: for jobs [A, B, C], C is
        // passed position 2.
        int position = 0;
        for (Job job : details.getJobs()) {
            skipItem(request, InventoryTypeService.toVid(job), job.getName(), position++);
        }
    }
}
