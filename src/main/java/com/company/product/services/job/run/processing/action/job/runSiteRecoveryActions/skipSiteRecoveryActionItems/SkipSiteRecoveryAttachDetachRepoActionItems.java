/*
 * Records a single SKIPPED item for an attach or detach repository action: the repository named in
 * the action's details, at position 0. The name is taken from the repository in inventory, or its
 * vid when it is not there. An action without details or without a repository vid records nothing.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAttachDetachRepoActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.SkipSiteRecoveryActionItemsRequest;

import org.springframework.stereotype.Component;

/**
 * Marks the repository of an attach or detach repository action as skipped.
 */
@Component
public class SkipSiteRecoveryAttachDetachRepoActionItems extends AbstractSkipSiteRecoveryActionItems {

    @Override
    public void run(SkipSiteRecoveryActionItemsRequest request) throws Exception {
        SiteRecoveryAttachDetachRepoActionDetails details = request.getSiteRecoveryActionWithDetails().getSiteRecoveryAttachDetachRepoActionDetails();
        // Returning here leaves the skipped action with no item execution at all, rather than one
        // with a null vid.
        if (details == null || details.getRepositoryVid() == null) {
            return;
        }
        // InventoryUtils.get may return null for an absent repository; the name fallback below
        // covers that case.
        BackupRepository br = InventoryUtils.get(gr, details.getRepositoryVid());
        // Position 0 because this action has only this one item.
        skipItem(request, details.getRepositoryVid(), br != null ? br.getName() : details.getRepositoryVid(), 0);
    }
}
