/*
 * Spring component whose run hands the request unchanged to the inherited skipActionObjects, the
 * same single call the failback and failover variants make.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.SkipSiteRecoveryActionItemsRequest;

import org.springframework.stereotype.Component;

/**
 * Marks the VMs of a start or stop VM action as skipped.
 */
@Component
public class SkipSiteRecoveryStartStopVmActionItems extends AbstractSkipSiteRecoveryActionItems {

    @Override
    public void run(SkipSiteRecoveryActionItemsRequest request) throws Exception {
        skipActionObjects(request);
    }
}
