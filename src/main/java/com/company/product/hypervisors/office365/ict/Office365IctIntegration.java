/*
 * Connects Office 365 to the integrity-check service. Job checks go to a shared utility that runs
 * the Office 365 collect and apply operations under a fixed lock owner. Single source-object
 * checks go straight to the collect operation. Site recovery checks are rejected, and replication
 * from backup jobs is reported as unsupported.
 */
package com.company.product.hypervisors.office365.ict;

import com.company.product.hypervisors.office365.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.office365.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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

@Service
public class Office365IctIntegration implements IctServiceIntegration {

    private @Autowired
    @Qualifier("AlerterDiscovery") Alerter alerter;
    private @Autowired
    @Qualifier("Office365CollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation;
    private @Autowired
    @Qualifier("Office365ApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation;
    private @Autowired IctOperationUtilityService ictOperationUtilityService;
    /**
     * One static lock owner is passed by every job check this integration starts, so all of them
     * present the same owner identity.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Office365 ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // Passes the collect operation ahead of the apply operation; running them, taking the lock
        // and alerting through the discovery alerter are left to the utility service.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        throw new FeatureNotSupportedException("Site Recovery for Office365 is not implemented");
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        return false;
    }

}
