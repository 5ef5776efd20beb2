/*
 * Hooks vCloud into the shared ICT service. Job checks and site recovery action checks are both
 * handed to IctOperationUtilityService, together with this module's collect and apply operations.
 * Only the job path also gets a lock owner and the discovery alerter. validateSourceObject is the
 * one path that calls the collect operation directly and wraps its failures itself.
 */
package com.company.product.hypervisors.vcloud.ict;

import com.company.product.hypervisors.vcloud.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.vcloud.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Checks the jobs and site recovery actions over vCloud items for changes in their inventory, and
 * applies what changed.
 */
@Service("vcloudIctIntegration")
public class VcloudIctIntegration implements IctServiceIntegration {

    /**
     * One fixed owner name is shared by every job run. It is passed only on the job path, not on
     * the site recovery path.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("vCloud ICT check service");

    /**
     * The alerter chosen by the AlerterDiscovery qualifier. Like the lock owner, it is handed over
     * only on the job path.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // Whatever the utility throws propagates unchanged. There is no wrapping here as there is
        // in validateSourceObject.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Uses the same two operations as the job path, but without a lock owner or an alerter.
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            // Calls only the collect operation; the apply operation is not used on this path.
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            // Every Throwable, errors included, becomes an IctServiceException with the original
            // kept as its cause.
            throw new IctServiceException(t);
        }
    }

    /**
     * vCloud has no replication jobs.
     */
    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        return false;
    }
}
