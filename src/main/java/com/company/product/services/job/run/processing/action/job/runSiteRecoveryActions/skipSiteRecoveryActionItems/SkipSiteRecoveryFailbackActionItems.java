/*
 * Spring component whose run passes the whole request to the inherited skipActionObjects and adds
 * nothing else, so it behaves exactly as the failover and start/stop VM variants, which make the
 * same single call.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.SkipSiteRecoveryActionItemsRequest;

import org.springframework.stereotype.Component;

/**
 * Marks the replicas of a failback action as skipped.
 */
@Component
public class SkipSiteRecoveryFailbackActionItems extends AbstractSkipSiteRecoveryActionItems {

    @Override
    public void run(SkipSiteRecoveryActionItemsRequest request) throws Exception {
        skipActionObjects(request);
    }
}
