/*
 * Connects inventory change tracking to NAS. A job check is handed to IctOperationUtilityService
 * together with the NAS collect and apply operations, one fixed lock owner and the discovery
 * alerter. Source-object validation goes straight to the collect operation. Site recovery throws,
 * and replication from backup is reported as unsupported.
 */
package com.company.product.hypervisors.nas.ict;

import com.company.product.hypervisors.nas.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.nas.ict.operation.CollectJobIctChangesOperation;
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

/**
 * Runs the inventory change tracking of NAS jobs with the NAS collect and apply operations.
 */
@Service
public class NasIctIntegration implements IctServiceIntegration {

    private @Autowired
    @Qualifier("AlerterDiscovery") Alerter alerter;
    private @Autowired
    @Qualifier("NasCollectJobIctChangesOperation") CollectJobIctChangesOperation collectJobIctChangesOperation;
    private @Autowired
    @Qualifier("NasApplyJobIctChangesOperation") ApplyJobIctChangesOperation applyJobIctChangesOperation;
    private @Autowired IctOperationUtilityService ictOperationUtilityService;

    /**
     * One static owner is shared by every job check from this integration, so every lock it takes
     * carries the same owner name.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("NAS ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // All the job handling, including any use of the lock owner, happens in the utility; this
        // method adds nothing before or after the call.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // FeatureNotSupportedException is thrown as it is, not wrapped in IctServiceException as
        // validateSourceObject does.
        throw new FeatureNotSupportedException("Site Recovery for NAS is not implemented");
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            // Any Throwable, unchecked ones included, comes back wrapped in IctServiceException.
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // false for every NAS job; the apply operation likewise throws when asked to build source
        // objects for replication from backup.
        return false;
    }
}
